/*
 * Produces MIL-STD-2525C symbol PNG files for symbol ID codes, and reuses any PNG already in the
 * configured directory. The constructor reads the output directory, the target icon size and the
 * WorldWind symbol source from a properties file. For each code, createIcon first looks for a
 * matching PNG; if none exists, it renders one with a WorldWind retriever, rescales it and writes
 * it. getIcons resets a five-slot response array, handles the requested code, then handles copies
 * with other standard identities, recording each file name in order. Errors go into the last slot.
 * The current code, file, URI and image are shared fields that each call overwrites.
 */
package com.dallavio;

import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.symbology.IconRetriever;
import gov.nasa.worldwind.symbology.SymbologyConstants;
import gov.nasa.worldwind.symbology.milstd2525.MilStd2525IconRetriever;
import gov.nasa.worldwind.symbology.milstd2525.MilStd2525PointGraphicRetriever;
import gov.nasa.worldwind.symbology.milstd2525.SymbolCode;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Properties;

import javax.imageio.ImageIO;

public class MilStd2525CBean implements Serializable {

	private static final long serialVersionUID = 7440660922902143014L;
	
	private File tacticalSymbolFile;
	private URI tacticalSymbolUri;
	private String tacticalsymbolSIDC;
	private BufferedImage tacticalSymbolIcon = null;
	private String MS2525CDirectoryName;
	private File MS2525Directory;
	private String MILSTD2525C_SYMBOLS_DirectoryName;
	/**
	 * Zero until the config is read; resizeRawTacticalSymbolIcon divides by it.
	 */
	private int MS2525CIconSize = 0;
	/**
	 * setMilStd2525CResponseMessage fills slots 0 to 3 with base file names, and setErrorMessage
	 * writes slot 4.
	 */
	private String[] milStd2525CResponse = new String[5];
	/**
	 * Next free response slot; only getIcons resets it to zero.
	 */
	private int responseAttributeIndex = 0;
	
	public MilStd2525CBean() {
		// Set MS2525C class variables files
		Properties properties = new Properties();
		try {
			// On an IOException the names and directory stay unset, and only the error slot
			// records the message.
			properties.load(new FileInputStream("/opt/sarch/trgt/bin/MS2525C.config"));
			this.MS2525CDirectoryName = properties.getProperty("MS2525C_DIR");
			this.MS2525CIconSize = Integer.valueOf(properties.getProperty("MS2525C_ICON_SIZE"));
			this.MILSTD2525C_SYMBOLS_DirectoryName = properties.getProperty("MILSTD2525C_SYMBOLS_DIR");
			// Must run after MS2525C_DIR is loaded, because it builds the directory File from that
			// name.
			this.setMS2525CDirectory();	
		}catch(IOException e){
			this.setErrorMessage(e.getMessage());	
		}
		
	}
	
	// create icons with additional sidc code
	public synchronized void getAdditionalIcon(String sidc){
		// Delegates to createIcon, but holds the bean's lock for the whole call.
		this.createIcon(sidc);
	}
	
	// search for existing icon
	private synchronized boolean SearchFileInResources(){
			  // Compares each entry with the code plus ".png", ignoring case, so a lowercase code
			  // still matches the upper-cased names that setTacticalSymbolFile produces.
			  File[] files = MS2525Directory.listFiles();  
			  
			  for (File f : files) {  
			     if (f.getName().equalsIgnoreCase(tacticalsymbolSIDC+".png")){
			    	 // Set class variable tactical symbol file
			    	 this.setTacticalSymbolFile(tacticalsymbolSIDC);
			    		
			    	 // set tactical symbol uri
			    	 this.setTacticalSymbolUri(tacticalSymbolFile);
			    		
			    	 // set response attributes
			    	 this.setMilStd2525CResponseMessage(tacticalSymbolFile.getName());
				     // A cached file sets the file, URI and response but not tacticalSymbolIcon,
				     // which keeps its earlier value.
				     return true;
			      }
			   }  
		  
			  return false;
	}

	/* create tactical symbol bufferedimage icon based on filename */
	public void createIcon(String sidc)
	{
		this.setTacticalSymbolSIDC(sidc);
		
		// Renders only when no cached PNG exists.
		if (!this.SearchFileInResources()){
			// tactical symbol attributes: show fill
			
	        AVList symbolIconAttributes = new AVListImpl();
	        symbolIconAttributes.setValue(SymbologyConstants.SHOW_FILL, true);
			try {
				// Parsing an invalid code throws here; the outer catch records it as the error
				// message.
				String symbolScheme = new SymbolCode(this.tacticalsymbolSIDC).getScheme();
				IconRetriever iconRetriever = null;
				// Schemes s, i and o go through the icon retriever with the fill attribute. Every
				// other scheme goes through the point-graphic retriever with null attributes.
				if(symbolScheme.equalsIgnoreCase("s") || symbolScheme.equalsIgnoreCase("i") || symbolScheme.equalsIgnoreCase("o")){	
					iconRetriever = new MilStd2525IconRetriever(this.MILSTD2525C_SYMBOLS_DirectoryName);
					try{
						this.writeTacticalSymbolIconToFile(iconRetriever.createIcon(this.tacticalsymbolSIDC, symbolIconAttributes));
					}catch (Exception e) {
		    			this.setErrorMessage(e.getMessage());
					}
				}else{
					// point graphics are created without attributes
					symbolIconAttributes = null; 
					iconRetriever = new MilStd2525PointGraphicRetriever(this.MILSTD2525C_SYMBOLS_DirectoryName);
					try{
						this.writeTacticalSymbolIconToFile(iconRetriever.createIcon(this.tacticalsymbolSIDC, symbolIconAttributes));
					}catch (Exception e) {
		    			this.setErrorMessage(e.getMessage());
					}
				}
			
			} catch (Exception e) {
				this.setErrorMessage(e.getMessage());
			}
		 }
	}
	
	/* write tactical symbol bufferedimage icon to resources */
	private synchronized void writeTacticalSymbolIconToFile(BufferedImage symbolIcon){
		 // Set class variable tactical symbol file
		 this.setTacticalSymbolFile(tacticalsymbolSIDC);

		 try {
				// Resizes before writing. If the write fails, the URI and response are left
				// unchanged and only the error is recorded.
				ImageIO.write (this.resizeRawTacticalSymbolIcon(symbolIcon),	// rendered image
					 "png",         								// image format
					  tacticalSymbolFile);         					// destination file
				 
				// set tactical symbol uri
				this.setTacticalSymbolUri(tacticalSymbolFile);
				
				// set response attributes
				this.setMilStd2525CResponseMessage(tacticalSymbolFile.getName());
				
			 }catch (IOException e) {
				this.setErrorMessage(e.getMessage());
			 }
	}
	
	/* resize raw tactical symbol icon */
	private synchronized BufferedImage resizeRawTacticalSymbolIcon(BufferedImage rawSymbolIcon)
	{
		float imgScalingFactor = 1;
		
	    // Example with size 64: a 128x96 image has both sides larger, so the factor is 96/64=1.5,
	    // giving 85x64. An 80x40 image has the smaller height, so the factor is 80/64=1.25, giving
	    // 64x32. A 50x50 image gets a factor of 50/64, which scales it up to 64x64. A 64x100 image
	    // matches no branch and keeps factor 1.
	    if ( rawSymbolIcon.getHeight() > this.MS2525CIconSize && rawSymbolIcon.getWidth() > this.MS2525CIconSize)
	    	imgScalingFactor = (float)rawSymbolIcon.getHeight() / this.MS2525CIconSize;
	    
	    else if (rawSymbolIcon.getHeight() < this.MS2525CIconSize)
	    	imgScalingFactor = (float)rawSymbolIcon.getWidth() / this.MS2525CIconSize;
	    
	    else if (rawSymbolIcon.getWidth() < this.MS2525CIconSize)
	    	imgScalingFactor = (float)rawSymbolIcon.getHeight() / this.MS2525CIconSize;
	    
	    // The ARGB type keeps transparency. The result is stored so getTacticalSymbolIcon returns
	    // the last rendered image.
	    this.tacticalSymbolIcon =
	    		    new BufferedImage((int)(rawSymbolIcon.getWidth() / imgScalingFactor),
	    		    		       (int)(rawSymbolIcon.getHeight() / imgScalingFactor),
	    		        	        BufferedImage.TYPE_INT_ARGB);
	    
	    // getScaledInstance yields a plain Image, which is drawn into the BufferedImage that
	    // ImageIO needs.
	    Image scaledInstance = rawSymbolIcon.getScaledInstance((int)(rawSymbolIcon.getWidth() / imgScalingFactor), (int)(rawSymbolIcon.getHeight() / imgScalingFactor), Image.SCALE_SMOOTH);
	    Graphics2D g = this.tacticalSymbolIcon.createGraphics();
		try {
		    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		    g.drawImage(scaledInstance, 0, 0, null);        
		} finally {
		    // Releases the graphics context even if drawing throws.
		    g.dispose();
		}
		
		return this.tacticalSymbolIcon;
	}
	
	/* set ms2525c directory in resources */
	public void setMS2525CDirectory()
	{
	    this.MS2525Directory = new File(this.MS2525CDirectoryName);
	}
	
	/* set tactical symbol file location */
	public void setTacticalSymbolFile(String SIDC)
	{
		// Joins the directory name and the code with no separator, so the configured name needs a
		// trailing one. The code is upper-cased.
		this.tacticalSymbolFile = new File(this.MS2525CDirectoryName + SIDC.toUpperCase() + ".png");
	}
	
	/* set tacticalSymbolUri */
	public void setTacticalSymbolUri(File file){
		this.tacticalSymbolUri =  file.toURI();
	}
	
	/* set tactical symbol SIDC */
	private void setTacticalSymbolSIDC(String SIDC)
	{
		this.tacticalsymbolSIDC = SIDC;
	}
	
	/* set error message */
    private void setErrorMessage(String message){
			// Each error replaces the previous one, so only the last message survives.
			this.milStd2525CResponse[4] = "Err: " + message;
	}
    
    /* set milstd2525c response */
    private void setMilStd2525CResponseMessage(String message){
    	// Keeps the text before the first dot, for example "ABC.png" becomes "ABC".
    	String[] filename = message.split("\\.");
		this.milStd2525CResponse[this.responseAttributeIndex] = filename[0];
		// There is no bounds check: the fifth name lands in the error slot, and a sixth would
		// throw ArrayIndexOutOfBoundsException.
		this.responseAttributeIndex++;
    }
    
   /**
    * Below gets
    */
	
	public File getTacticalSymbolFile(){
		return this.tacticalSymbolFile;
	}
	
	public URI getTacticalSymbolUri(){
		return this.tacticalSymbolUri;
	}
	
	public String getTacticalSymbolSIDC(){
		return this.tacticalsymbolSIDC;
	}
	
	public BufferedImage getTacticalSymbolIcon(){
		return this.tacticalSymbolIcon;
	}
	
	public String getMS2525CDirectoryName(){
		return this.MS2525CDirectoryName;
	}
	
	public String getMILSTD2525C_SYMBOLS_02Jul2012DirectoryName(){
		return this.MILSTD2525C_SYMBOLS_DirectoryName;
	}
	
	public Integer getMS2525CIconSize(){
		return this.MS2525CIconSize;
	}

	/* getter- milstd2525Response */
	public String[] getMilStd2525CResponse(){
		return this.milStd2525CResponse;
	}
	
	// calling class to create icons
	public String[] getIcons(String SIDC){
		// A fresh array means arrays returned by earlier calls are not modified.
		this.milStd2525CResponse = new String[5];
		this.responseAttributeIndex = 0;
		this.createIcon(SIDC);
		try{
			// Re-parses the stored code, which createIcon set before any rendering or lookup.
			SymbolCode symbolSIDC = new SymbolCode(this.getTacticalSymbolSIDC());
			String standardIdentity =  symbolSIDC.getStandardIdentity();
		    // Codes with scheme w produce only the requested icon.
		    if (!symbolSIDC.getScheme().equalsIgnoreCase("w")){
				// For identity N, H or F, the three other identities from U, N, H and F are
				// produced. Any other identity produces N, H and F. Example: H fills the slots
				// with H, N, U, F.
				if (standardIdentity.equalsIgnoreCase("N") || standardIdentity.equalsIgnoreCase("H") || standardIdentity.equalsIgnoreCase("F"))
				{
					if (standardIdentity.equalsIgnoreCase("N")){
						symbolSIDC.setStandardIdentity("U");
						this.getAdditionalIcon(symbolSIDC.toString());
						symbolSIDC.setStandardIdentity("H");
						this.getAdditionalIcon(symbolSIDC.toString());
						symbolSIDC.setStandardIdentity("F");
						this.getAdditionalIcon(symbolSIDC.toString());
					}
					else if (standardIdentity.equalsIgnoreCase("H")){
						symbolSIDC.setStandardIdentity("N");
						this.getAdditionalIcon(symbolSIDC.toString());
						symbolSIDC.setStandardIdentity("U");
						this.getAdditionalIcon(symbolSIDC.toString());
						symbolSIDC.setStandardIdentity("F");
						this.getAdditionalIcon(symbolSIDC.toString());
					}		
					else if (standardIdentity.equalsIgnoreCase("F")){
						symbolSIDC.setStandardIdentity("N");
						this.getAdditionalIcon(symbolSIDC.toString());
						symbolSIDC.setStandardIdentity("H");
						this.getAdditionalIcon(symbolSIDC.toString());
						symbolSIDC.setStandardIdentity("U");
						this.getAdditionalIcon(symbolSIDC.toString());
					}
				}// end if
				else{
					symbolSIDC.setStandardIdentity("N");
					this.getAdditionalIcon(symbolSIDC.toString());
					symbolSIDC.setStandardIdentity("H");
					this.getAdditionalIcon(symbolSIDC.toString());
					symbolSIDC.setStandardIdentity("F");
					this.getAdditionalIcon(symbolSIDC.toString());
				}// end else
			 }  // end if 
		}catch (Exception e){
			this.setErrorMessage(e.getMessage());
		}
	// Unfilled slots stay null, and slot 4 is non-null only after an error.
	return this.milStd2525CResponse;
	}// end method
}
