/*
 * Keeps a shared static list of ten fixed width-by-height presets. loadPresets clears the list
 * before adding them, so calling it again refills the list instead of duplicating it.
 */
package app.notice;

import java.util.ArrayList;

public class ResolutionPresets {
	 /**
	  * Empty until loadPresets runs, and package-private, so only code in app.notice reaches it
	  * directly.
	  */
	 static ArrayList<Resolution> resolutions = new ArrayList<Resolution>();
	public static void loadPresets(){
		 
		 resolutions.clear();
		 resolutions.add(new Resolution(800,480)); 
		 resolutions.add(new Resolution(960,540));
		 resolutions.add(new Resolution(1024,600));
		 resolutions.add(new Resolution(1024,768));
		 resolutions.add(new Resolution(1024,800));
		 resolutions.add(new Resolution(1280,480));
		 resolutions.add(new Resolution(1280,720));
		 resolutions.add(new Resolution(1280,768));
		 resolutions.add(new Resolution(1280,800));
		 resolutions.add(new Resolution(1920,720));

	}
	 public static class Resolution{
		 public Resolution(int width,int height){
			 
		 }
	 }
}
