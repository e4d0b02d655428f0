/*
 * Answers from a list of asset file names whether the three data packs are bundled and whether a
 * localization pack exists for a language code.
 */
package com.welberex;

import java.util.Arrays;
import java.util.List;

/**
 * Tells which packs ship inside the APK, from the names listed under the assets folder "Files",
 * named as GameView opens them.
 */
public class GameResourcesHasher {

	public static boolean IsRawDataIncludedInProject(String[] files) {
		// All three names must be present; their order and any other names in the list do not
		// matter.
		return Arrays.asList(files).containsAll(Arrays.asList("data.pack", "dataAudio.pack", "dataWallpapers.pack"));
	}

	/**
	 * English is Files/localization.pack; another language is Files/localization<loc>.pack.
	 */
	public static boolean IsRawLocalizationExists(String[] files, String loc) {
		List<String> names = Arrays.asList(files);
		// The check ignores case, so "EN" also maps to localization.pack, while loc "-de" gives
		// localization-de.pack.
		return names.contains(loc.compareToIgnoreCase("en") == 0 ? "localization.pack" : "localization" + loc + ".pack");
	}
}
