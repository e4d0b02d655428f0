package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.flurry.android.FlurryAgent;
import com.welberex.tombslider.R;
import com.welberex.tombslider.TombSliderActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class DownloadTest extends GameTestCase {

	/** Answers the prompt with OK and waits for the logos; gives the packs in the data folder. */
	private String download() throws Exception {
		launch(TombSliderActivity.class);
		click(AlertDialog.BUTTON_POSITIVE);
		await(() -> activity.findViewById(R.id.LogoLayoutInMain) != null);
		String[] packs = DATA.list();
		Arrays.sort(packs);
		return Arrays.toString(packs);
	}

	@Test
	public void cancelQuitsAndOkDownloadsThePacksThenTheLogosShow() throws Exception {
		serve(8765, new File("stubs/server"));
		launch(TombSliderActivity.class);
		assertEquals(activity.getString(R.string.NeedToDownloadMsg).replace("#", "0"), message());
		dialog().cancel();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals("[data.pack, dataAudio.pack, dataWallpapers.pack, localization.pack]", download());
		assertTrue(FlurryAgent.events.contains("Download {Status=COMPLETE}"));
	}

	@Test
	@Config(qualifiers = "de-w800dp-h480dp-land")
	public void anotherLanguageTakesItsOwnPackOnly() throws Exception {
		serve(8765, new File("stubs/server"));
		assertEquals("[data.pack, dataAudio.pack, dataWallpapers.pack, localization-de.pack]", download());
	}

	@Test
	public void withoutTheServerTheConnectionFails() throws Exception {
		launch(TombSliderActivity.class);
		assertEquals(activity.getString(R.string.ConnectionFailed), message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
