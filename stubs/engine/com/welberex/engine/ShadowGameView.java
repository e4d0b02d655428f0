/*
 * Stand-in (stubs/) for the native engine, libbasic_lib: a Robolectric shadow of GameView, listed in
 * the test resources' robolectric.properties, that takes GameView's native methods. It renders and
 * plays nothing; it keeps each call it gets, as "name(arguments)", for the start and the tests to read.
 */
package com.welberex.engine;

import com.pelrovia.zge.AssetsFileDescriptorData;
import com.welberex.GameView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GameView.class)
public class ShadowGameView extends ShadowGLSurfaceView {

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The native engine acts on these calls, but here each is only kept as one string, such as
	 * nativeOnPurchase(0, shield). A pack appears only by its Length, or as "no pack" when its FD
	 * is null.
	 */
	private static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof AssetsFileDescriptorData) {
				AssetsFileDescriptorData pack = (AssetsFileDescriptorData) arg;
				arg = pack.FD == null ? "no pack" : "pack of " + pack.Length + " bytes";
			}
			call.append(i == 0 ? "" : ", ").append(arg);
		}
		calls.add(call.append(')').toString());
	}

	@Implementation
	protected void nativeInit(String language, String dataFolder, String userDataDir,
			AssetsFileDescriptorData gameData, AssetsFileDescriptorData localizationData,
			AssetsFileDescriptorData audioData, AssetsFileDescriptorData wallpapersData,
			int platformType, int textureType) {
		record("nativeInit", language, dataFolder, userDataDir, gameData, localizationData, audioData,
				wallpapersData, platformType, textureType);
	}

	@Implementation
	protected void nativeResize(int width, int height, int resolutionX, int resolutionY, int offsetX, int offsetY) {
		record("nativeResize", width, height, resolutionX, resolutionY, offsetX, offsetY);
	}

	@Implementation
	protected void nativeUpdate() {
		record("nativeUpdate");
	}

	@Implementation
	protected void nativeOnPause() {
		record("nativeOnPause");
	}

	@Implementation
	protected void nativeOnResume() {
		record("nativeOnResume");
	}

	@Implementation
	protected void nativeOnKeyEvent(int actionCode, int keyCode, int uniChar) {
		record("nativeOnKeyEvent", actionCode, keyCode, uniChar);
	}

	@Implementation
	protected void nativeOnTextEdited(String edited) {
		record("nativeOnTextEdited", edited);
	}

	@Implementation
	protected void nativeOnTouchEvent(int actionCode, float x, float y) {
		record("nativeOnTouchEvent", actionCode, x, y);
	}

	@Implementation
	protected void nativeOnSubmitAchievement(String achievement, boolean result) {
		record("nativeOnSubmitAchievement", achievement, result);
	}

	@Implementation
	protected void nativeOnSubmitHighscore(int score, String category, boolean result) {
		record("nativeOnSubmitHighscore", score, category, result);
	}

	@Implementation
	protected void nativeOnPurchase(int result, String purchase) {
		record("nativeOnPurchase", result, purchase);
	}

	@Implementation
	protected void nativeShutdown() {
		record("nativeShutdown");
	}

	@Implementation
	protected void nativeOnRated(int result) {
		record("nativeOnRated", result);
	}

	@Implementation
	protected void nativeOnReward(long startCount) {
		record("nativeOnReward", startCount);
	}

	@Implementation
	protected void nativeOnRewardComplete() {
		record("nativeOnRewardComplete");
	}

	@Implementation
	protected void nativeOnRestoreTransactionResponse(int result) {
		record("nativeOnRestoreTransactionResponse", result);
	}

	/** The engine names a purchase after its id. */
	@Implementation
	protected String nativeGetPurchaseNameById(String id) {
		record("nativeGetPurchaseNameById", id);
		// Always "Item " plus the id, whatever the game data holds. PurchaseTest expects titles
		// such as "Item sword" from this.
		return "Item " + id;
	}
}
