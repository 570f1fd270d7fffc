package com.dallavio;

import java.util.Arrays;

/* example: prints the bean's response for each SIDC on the command line */
public class MilStd2525CExample {

	public static void main(String[] args) {
		// One bean serves every argument, so any setup in its constructor runs once.
		MilStd2525CBean milStd2525CBean = new MilStd2525CBean();
		for (String sidc : args) {
			// Arrays.toString prints empty response slots as "null".
			System.out.println(Arrays.toString(milStd2525CBean.getIcons(sidc)));
		}
	}
}
