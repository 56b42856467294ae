package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Loads images on demand and gives easy access to them.
 * Also provides fonts, and some dimension.
 */
public final class Resources {

	/**
	 * All fonts are monospace and small, so text width per character is fixed for layout.
	 */
	public static final Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font defaultFont = plainFont;
	public static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	static {
		// The result is discarded; the call only makes the platform create this font when the
		// class loads.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	/**
	 * Each index selects an entry of imagePaths and must stay below its length of 50;
	 * successIconIndex 49 is the final entry.
	 */
	public static final int rightArrowIndex = 6;
	public static final int softkeyLeftIndex = 22;
	public static final int softkeyRightIndex = 23;
	public static final int menuBackgroundIndex = 26;
	public static final int menuHeaderIndex = 37;
	public static final int notStartedIconIndex = 46;
	public static final int runningIconIndex = 47;
	public static final int failedIconIndex = 48;
	public static final int successIconIndex = 49;
	/** One slot per entry in imagePaths. */
	private static Image[] imageCache = new Image[50];
	/**
	 * Order matters: positions are fixed by the index constants above, so inserting a path shifts
	 * every later image.
	 */
	private static String[] imagePaths = new String[] {
			"/guide/framework_FILLED_2.png",
			"/guide/ondemand/framework_OnDermand_FILLED.png",
			"/guide/library/Library_framework_FILLED.png",
			"/guide/ondemand/ondemand_icon_active.png",
			"/guide/ondemand/ondemand_icon_inactive.png",
			"/guide/now.png",
			"/guide/right_arrow.png",
			"/guide/live.png",
			"/guide/CHList_header_gradient.png",
			"/guide/ondemand/ONDemand_Header_Gradient.png",
			"/guide/ondemand/OnDemand_folder_icon_grey.png",
			"/guide/ondemand/OnDemand_folder_icon_yellow.png",
			"/guide/ondemand/OnDemand_Icon_Yellow.png",
			"/guide/ondemand/OnDemand_Icon_Grey.png",
			"/guide/ondemand/ondemand_icon_active.png",
			"/guide/ondemand/ondemand_active.png",
			"/guide/ondemand/ondemand_inactive.png",
			"/guide/ondemand/OnDemand_Indicator_Play.png",
			"/guide/library/video_icon_small.png",
			"/guide/library/video_icon_big.png",
			"/guide/library/video_control_legend_1.png",
			"/file/up_level_icon(12x12)_1_blue.png",
			"/guide/softkey_left_label.png",
			"/guide/softkey_right_label.png",
			"/start.png",
			"/misc/calendar.png",
			"/menu/menu_bkg.png",			
			"/video_bkg.png",
			"/guide/play_icon.png",
			"/guide/info_label.png",
			"/guide/service_icons.png",
			"/menu/checkbox-on.png",
			"/menu/checkbox-off.png",
			"/push/rss.png",
			  "/guide/CHList_header_gradient_4_17.png",
			"/guide/framework_notab_176.png",
			"/guide/framework_notab_240.png",
			"/menu/menu_header_176.png",
			"/menu/radiobutton_on.png",
			"/menu/radiobutton_off.png",
			"/push/save.png", 
			"/push/configure.png",
			"/push/menu/PodTV_Header_1.png",
			"/push/menu/clip_pure.png",
			"/push/menu/clip_newicon.png",
			"/push/menu/star4.png",
			"/question.png",
			"/question.png",
			"/error.png",
			"/ok48.png"
	};
	
	/** Height of the left softkey label image. */
	public static final int imageHeight = getImage(softkeyLeftIndex).getHeight();
	/** Width of the left softkey label image. */
	public static final int imageWidth = getImage(softkeyLeftIndex).getWidth();

	/**
	 * Utility class, private constructor: Forbidden to instantiate.
	 */
	private Resources() {
	}

	/**
	 * Get the image belonging to the index. If not loaded yet, load it.
	 *
	 * @param index	index of the desired image
	 * @return the image at the specified index
	 */
	public static Image getImage(final int index) {
		// A slot that failed to load stays null, so every later call retries the load and logs
		// again.
		if (imageCache[index] == null) {
			final String path = getImagePath(index);

			try {
				// Loaded lazily on first request; the image is then kept for the life of the
				// class.
				imageCache[index] = Image.createImage(path);
			} catch (IOException e) {
				System.err.println("Error while creating image: " + path);
				imageCache[index] = null;
			}
		}

		// May return null when the resource could not be read; callers must check before use.
		return imageCache[index];
	}
	
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside 0..49.
	 */
	private static String getImagePath(int index){
		return imagePaths[index];
	}
}
