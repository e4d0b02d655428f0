/*
 * Hosts the native game engine in a continuously rendering GL surface and bridges it to the
 * activity. UI-thread handlers queue key, touch and text-edit input, which renderGame drains on
 * the GL thread before each nativeUpdate; mRendererLock is held around nativeInit, resizes after
 * init, onPause, onResume and each frame's native work. Startup is deferred: a frame is skipped
 * after creation or pause, and the next one opens descriptors for the data, audio, wallpaper and
 * localization packs, from APK assets or from files the activity names, and passes them to
 * nativeInit. The remaining public methods forward native requests to the activity or to GameApp's
 * shared objects.
 */
package com.welberex;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelrovia.zge.AssetsFileDescriptorData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;

public class GameView extends GLSurfaceView {

    static {
        System.loadLibrary("basic_lib");
    }

    /**
     * Only the Test constructor sets this, and most bridge methods dereference it.
     */
    private Test mActivity = null;

    /**
     * Lifecycle steps that take this lock wait for a frame's native work in progress, and a frame
     * waits for them.
     */
    private ReentrantLock mRendererLock = new ReentrantLock();
    private AtomicBoolean mIsActive = new AtomicBoolean(false);

    /**
     * These queues are unbounded, filled by the UI-thread handlers and emptied only by renderGame,
     * so put does not wait for space in practice.
     */
    private LinkedBlockingQueue<KeyEventData> mKeyEvents = new LinkedBlockingQueue<KeyEventData>();

    private LinkedBlockingQueue<TouchEventData> mMotionEvents = new LinkedBlockingQueue<TouchEventData>();

    @SuppressWarnings("unused")
    private Object mTouchSynchronizer = new Object();

    /**
     * Holds the latest text from OnEditTextChanged that has not yet reached native code. A newer
     * edit before the next frame replaces it, so only the last one is delivered.
     */
    private String mEditString = null;
    private ReentrantLock mEditLock = new ReentrantLock();

    /**
     * These File objects are for packs read from files outside the assets. Each is set on the
     * first lookup that uses a file and reused afterwards, and each stays null while packs come
     * from the assets.
     */
    File data_fout = null;
    File dataAudio_fout = null;
    File wallpaper_fout = null;

    /**
     * These descriptor records are created and filled only by the first initOpenGL, then reused
     * unchanged by every later init; a pack that failed to open then stays unfilled.
     */
    private AssetsFileDescriptorData mafdd = null;
    private AssetsFileDescriptorData maudio_afdd = null;
    private AssetsFileDescriptorData mloc_afdd = null;
    private AssetsFileDescriptorData mwallpapers_afdd = null;

    private AssetFileDescriptor mafd = null;
    private AssetFileDescriptor mloc_afd = null;

    /**
     * This frame state is written by both onPause and the GL thread. While first is true, the next
     * frame is skipped; while inited is false, the frame after that runs initOpenGL.
     */
    boolean inited = false;
    boolean first = true;

    /**
     * Pack suffixes are indexed by texture type minus one, in GameRenderer's order: 1 etc, 2
     * pvrtc, 3 atc, 4 dxt.
     */
    private static final String[] dataPackSuffix = {
        "etc",
        "pvrtc",
        "atc",
        "dxt",
    };
    
    /**
     * Stays 0, leaving pack names unsuffixed, until GameRenderer reports a detected format.
     */
    private int textureCompressionType = 0;

    /**
     * Leaves mActivity null and installs no renderer.
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameView(Test context) {
        super(context);
        mActivity = context;

        // Requests an EGL config with a depth buffer. Continuous mode makes the GL thread call
        // onDrawFrame, and so renderGame, over and over without requestRender.
        setEGLConfigChooser(true);
        final GameRenderer renderer = new GameRenderer(this);

        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        Log.w("Test", "Game View constructor");

    }

    public void StopLogos(boolean hide_mini_logo) {
        mActivity.StopLogos(hide_mini_logo);
    }

    public void SetProgressValue(double val) {
        mActivity.SetProgressValue(val);
    }

    public void OpenEmailApp() {
        mActivity.showNewsSubscriber();
    }
    
    public void ShowBrowser(int urlID) {
        mActivity.ShowBrowser(urlID);
    }

    /**
     * Passes true for a new purchase. RestorePurchase calls the same method with false, an empty
     * id and needRestore true.
     */
    public boolean RequestPurchase(final String strPurchaseID, boolean needRestore) {
        return mActivity.MakePurchase(true, strPurchaseID, needRestore);
    }

    public boolean RestorePurchase() {
        return mActivity.MakePurchase(false, "", true);
    }

    /**
     * Returns a fresh read-only descriptor for the main data pack. When GameResourcesHasher finds
     * raw data under Files, it opens the asset Files/data.pack; otherwise it maps the whole file
     * at the activity's destination path and caches the File. A missing file makes the open throw,
     * which is logged and returns null.
     */
    public AssetFileDescriptor GetDataFileDescriptor() {
        AssetFileDescriptor afd = null;
        try {
            if (data_fout == null) {
                if (GameResourcesHasher.IsRawDataIncludedInProject(mActivity.getAssets().list("Files"))) {
                    afd = mActivity.getAssets().openFd("Files/data.pack");
                } else {
                    String file_name = mActivity.getDestinationFileName("data.pack");
                    data_fout = new File(file_name);
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(data_fout, ParcelFileDescriptor.MODE_READ_ONLY);
                    // Offset 0 and the file's length make the descriptor cover the entire file.
                    afd = new AssetFileDescriptor(pfd, 0, data_fout.length());
                }
            } else {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(data_fout, ParcelFileDescriptor.MODE_READ_ONLY);
                afd = new AssetFileDescriptor(pfd, 0, data_fout.length());
            }
        } catch (IOException e) {
            Log.w("gameview", "GetDataFileDescriptor exception----------------------");
        }
        return afd;
    }

    /**
     * Uses the same lookup as GetDataFileDescriptor, but for the wallpaper pack, with its own
     * cached File.
     */
    public AssetFileDescriptor GetWallpaperFileDescriptor() {
        AssetFileDescriptor afd = null;
        try {
            if (wallpaper_fout == null) {
                if (GameResourcesHasher.IsRawDataIncludedInProject(mActivity.getAssets().list("Files"))) {
                    afd = mActivity.getAssets().openFd("Files/dataWallpapers.pack");
                } else {
                    String file_name = mActivity.getDestinationFileName("dataWallpapers.pack");
                    wallpaper_fout = new File(file_name);
                    if (wallpaper_fout != null) {
                        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(wallpaper_fout,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                        afd = new AssetFileDescriptor(pfd, 0, wallpaper_fout.length());
                    }
                }
            } else {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(wallpaper_fout, ParcelFileDescriptor.MODE_READ_ONLY);
                afd = new AssetFileDescriptor(pfd, 0, wallpaper_fout.length());
            }
        } catch (IOException e) {
            Log.w("gameview", "GetWallpaperFileDescriptor exception----------------------");
        }
        return afd;
    }

    /**
     * Uses the same lookup for the audio pack, caching dataAudio_fout.
     */
    public AssetFileDescriptor GetDataAudioFileDescriptor() {
        AssetFileDescriptor afd = null;
        try {
            if (dataAudio_fout == null) {
                if (GameResourcesHasher.IsRawDataIncludedInProject(mActivity.getAssets().list("Files"))) {
                    afd = mActivity.getAssets().openFd("Files/dataAudio.pack");
                } else {
                    String file_name = mActivity.getDestinationFileName("dataAudio.pack");
                    dataAudio_fout = new File(file_name);
                    if (dataAudio_fout != null) {
                        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(dataAudio_fout,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                        afd = new AssetFileDescriptor(pfd, 0, dataAudio_fout.length());
                    }
                }
            } else {
                if (dataAudio_fout != null) {
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(dataAudio_fout, ParcelFileDescriptor.MODE_READ_ONLY);
                    afd = new AssetFileDescriptor(pfd, 0, dataAudio_fout.length());
                }
            }
        } catch (IOException e) {
            Log.w("gameview", "GetDataAudioFileDescriptor exception----------------------");
        }
        return afd;
    }

    /**
     * Chooses a localization pack, comparing the code with "en" case-insensitively. It tries the
     * asset Files/localization<loc>.pack (Files/localization.pack for en), then the English asset
     * pack. Failing both, it uses the file localization-<loc>.pack, or localization.pack when that
     * file is missing. For example, "de" with only an English asset pack opens
     * Files/localization.pack. An IOException is swallowed and returns null.
     */
    public AssetFileDescriptor GetLocalizationFileDescriptor(final String loc) {
        AssetManager am = mActivity.getResources().getAssets();
        AssetFileDescriptor afd = null;
        try {
            if (GameResourcesHasher.IsRawLocalizationExists(am.list("Files"), loc)) {
                if (loc.compareToIgnoreCase("en") != 0) {
                    afd = am.openFd("Files/localization" + loc + ".pack");
                } else {
                    afd = am.openFd("Files/localization.pack");
                }
                return afd;
            } else {
                // English skips this check because its asset pack was already looked for above.
                if (loc.compareToIgnoreCase("en") != 0
                        && GameResourcesHasher.IsRawLocalizationExists(am.list("Files"), "en")) {
                    afd = am.openFd("Files/localization.pack");
                    return afd;
                }
            }

            String loc_pack = "localization.pack";

            if (loc.compareToIgnoreCase("en") != 0) {
                loc_pack = "localization-" + loc + ".pack";
            }

            String file_name = mActivity.getDestinationFileName(loc_pack);
            File fout = new File(file_name);
            // Only non-English codes fall back to the English file; for en, a missing file makes
            // the open throw.
            if (loc.compareToIgnoreCase("en") != 0) {
                if (fout.exists() == false) {
                    loc_pack = "localization.pack";

                    file_name = mActivity.getDestinationFileName(loc_pack);
                    fout = new File(file_name);
                }
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(fout, ParcelFileDescriptor.MODE_READ_ONLY);
            afd = new AssetFileDescriptor(pfd, 0, fout.length());

        } catch (IOException e) {
        }
        return afd;
    }

    /**
     * The GL thread is paused before the lock is taken, since initOpenGL and each frame on that
     * thread take the same lock. Afterward inited and first are reset, so the next frame is
     * skipped and the one after re-runs initOpenGL.
     */
    public void onPause() {

        super.onPause();
        mRendererLock.lock();

        nativeOnPause();

        inited = false;
        first = true;

        mRendererLock.unlock();
    }

    /**
     * Pauses native code only. It does not pause the GL thread, take the lock or reset the frame
     * state; onResumeTime is its counterpart.
     */
    public void onPauseTime() {
        nativeOnPause();
    }

    /**
     * The lock is held across super.onResume and nativeOnResume. A resumed GL thread that reaches
     * initOpenGL or a frame's native work therefore waits until native resume has finished.
     */
    public void onResume() {
        mRendererLock.lock();
        super.onResume();
        Log.i("Test", "GameView::onResume()");
        nativeOnResume();
        mRendererLock.unlock();
    }

    public void onResumeTime() {
        nativeOnResume();
    }
    
    /**
     * Appends the suffix for the detected texture type; types outside 1 to 4 leave the name
     * unchanged. For example, with type 3, "data" becomes "data_atc".
     */
    public String getDataPackName(final String dataPack) {
        if (textureCompressionType <= dataPackSuffix.length && textureCompressionType > 0) {
            return dataPack + '_' + dataPackSuffix[textureCompressionType - 1];
        }
        return dataPack;
    }
    
    public void setTextureCompressionType(final int tcType) {
        textureCompressionType = tcType;
    }

    /**
     * renderGame calls this on the GL thread. It creates the game and user directories under the
     * app's files directory and opens pack descriptors only on the first call. It then passes them
     * to nativeInit with the language, data folder, platform type and texture type, and marks the
     * view active and initialized.
     */
    public void initOpenGL(EGLConfig mEglConfig) {
        mRendererLock.lock();
        Log.w("Test", "EGL INIT");

        String dataDir = mActivity.getFilesDir().getPath();

        String gameDataDir = dataDir + "/" + mActivity.getResources().getString(R.string.app_name);
        String userDataDir = gameDataDir + "/user";

        // mkdirs also creates parent directories, so this call already makes gameDataDir and the
        // next call changes nothing.
        new File(userDataDir, "").mkdirs();
        new File(gameDataDir, "").mkdirs();

        // The default locale's language picks the localization pack and also goes to nativeInit. A
        // later locale change does not reopen the pack, because descriptors are opened only once.
        String systemLanguage = Locale.getDefault().getLanguage();

        if (mafdd == null) {
            mafdd = new AssetsFileDescriptorData();
            maudio_afdd = new AssetsFileDescriptorData();
            mloc_afdd = new AssetsFileDescriptorData();
            mwallpapers_afdd = new AssetsFileDescriptorData();
            Log.w("Test", "systemLanguage " + systemLanguage);

            mafd = GetDataFileDescriptor();
            if (mafd != null) {
                mafdd.FD = mafd.getFileDescriptor();
                mafdd.Offset = mafd.getStartOffset();
                mafdd.Length = mafd.getLength();
            }

            AssetFileDescriptor audio_afd = GetDataAudioFileDescriptor();
            if (audio_afd != null) {
                maudio_afdd.FD = audio_afd.getFileDescriptor();
                maudio_afdd.Offset = audio_afd.getStartOffset();
                maudio_afdd.Length = audio_afd.getLength();
            }

            AssetFileDescriptor wallpaper_afd = GetWallpaperFileDescriptor();
            if (wallpaper_afd != null) {
                mwallpapers_afdd.FD = wallpaper_afd.getFileDescriptor();
                mwallpapers_afdd.Offset = wallpaper_afd.getStartOffset();
                mwallpapers_afdd.Length = wallpaper_afd.getLength();
            }

            mloc_afd = GetLocalizationFileDescriptor(systemLanguage);
            if (mloc_afd != null) {
                mloc_afdd.FD = mloc_afd.getFileDescriptor();
                mloc_afdd.Offset = mloc_afd.getStartOffset();
                mloc_afdd.Length = mloc_afd.getLength();
            }

        }

        String strDataFolder = mActivity.getDataFolder();
        nativeInit(systemLanguage, strDataFolder, userDataDir, mafdd, mloc_afdd, maudio_afdd, mwallpapers_afdd,
                Test.mPlatformType, textureCompressionType);
        mIsActive.set(true);
        inited = true;
        mRendererLock.unlock();

        // On Android, lower values mean higher priority. This raises the calling GL thread after
        // initialization, outside the lock.
        android.os.Process.setThreadPriority(-10);
    }

    /**
     * Each frame, after the skip and lazy init, it delivers queued keys, then touches, then any
     * pending text, and advances the game with nativeUpdate under the renderer lock.
     */
    public void renderGame() {
        // GLSurfaceView calls onSurfaceCreated and onSurfaceChanged before drawing. Skipping a
        // frame means init runs only after the texture type and surface size have been recorded.
        if (first) {
            first = false;

            return;
        }

        if (inited == false) {
            initOpenGL(null);

            Point resSize = Test.mResSize[Test.mPlatformType];

            Point offset = mActivity.getCameraOffset(resSize);

            // Test.mResSize is indexed by platform type. The stored surface size and the camera
            // offset for that resolution reach native code before the first update.
            nativeResize(surfaceWidth, surfaceHeight, resSize.x, resSize.y, offset.x, offset.y);
        }

        if (mIsActive.get()) {

            mRendererLock.lock();

            // Only this thread removes items, so take after a non-empty check returns at once. A
            // frame's key events all precede its touch events.
            while (!mKeyEvents.isEmpty()) {
                try {
                    KeyEventData key = mKeyEvents.take();
                    nativeOnKeyEvent(key.ActionCode, key.KeyCode, key.UniChar);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            while (!mMotionEvents.isEmpty()) {
                try {
                    TouchEventData touch = mMotionEvents.take();
                    nativeOnTouchEvent(touch.ActionCode, touch.X, touch.Y);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mEditLock.lock();
            if (mEditString != null) {
                nativeOnTextEdited(mEditString);
                mEditString = null;
            }
            mEditLock.unlock();

            nativeUpdate();

            mRendererLock.unlock();

        }
    }

    int surfaceWidth;
    int surfaceHeight;

    /**
     * Before init, the size is only stored for renderGame's first nativeResize. After init, it
     * goes straight to nativeResize under the lock, with the platform resolution and camera
     * offset.
     */
    public void resizeGame(final int w, final int h) {

        if (inited == false) {
            surfaceWidth = w;
            surfaceHeight = h;
        } else {
            mRendererLock.lock();

            Log.w("Test", "EGL RESIZE");

            Point resSize = Test.mResSize[Test.mPlatformType];
            Point offset = mActivity.getCameraOffset(resSize);
            nativeResize(w, h, resSize.x, resSize.y, offset.x, offset.y);

            mRendererLock.unlock();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
            break;
        default:
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                try {
                    mKeyEvents.put(new KeyEventData(event.getAction(), event.getKeyCode(), event.getUnicodeChar()));
                    mActivity.onBackPressed();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only BACK releases are queued and reported as handled, so native code sees both the down
        // and the up action for that key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                mKeyEvents.put(new KeyEventData(event.getAction(), event.getKeyCode(), event.getUnicodeChar()));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        try {
            mMotionEvents.put(new TouchEventData(event.getAction(), event.getX(), event.getY()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void showEditText() {
        mActivity.showEditText();
    }

    public void hideEditText() {
        mActivity.hideEditText();
    }

    public void ShowToRatingRequest(boolean showChoice) {
        mActivity.showRateMyApp(showChoice);
    }

    public void GameFeedHide() {
        mActivity.GameFeedHide();
    }

    public void GameFeedShow() {
        mActivity.GameFeedShow();
    }

    /**
     * api values 0 and 1 both enable the same service, and any other value does nothing.
     * ShowDashboard, SubmitAchievement and SubmitHighscore branch the same way through GameApp's
     * shared API object.
     */
    public void EnableGameCenterAPI(int api) {
        switch (api) {
        case 0:
            mActivity.EnableOpenFeint();
            break;
        case 1:
            mActivity.EnableOpenFeint();
            break;
        }
    }

    public void ShowDashboard(int api, int winID) {
        switch (api) {
        case 0:
            GameApp.getOpenFeintAPI().ShowDashboard(winID);
            break;
        case 1:
            GameApp.getOpenFeintAPI().ShowDashboard(winID);
            break;
        }

    }

    public void SubmitAchievement(int api, String achieve) {
        switch (api) {
        case 0:
            GameApp.getOpenFeintAPI().SubmitAchievement(achieve, this);
            break;
        case 1:
            GameApp.getOpenFeintAPI().SubmitAchievement(achieve, this);
            break;
        }
    }

    public void SubmitHighscore(int api, int score, String leaderboardID) {
        switch (api) {
        case 0:
            GameApp.getOpenFeintAPI().SubmitHighscore(score, leaderboardID, this);
            break;
        case 1:
            GameApp.getOpenFeintAPI().SubmitHighscore(score, leaderboardID, this);
            break;
        }
    }

    /**
     * Sound calls go to GameApp's shared AudioSystem, which exists only once GameApp.onCreate has
     * run.
     */
    public void PlaySound(int play_type, int index, int loop) {
        GameApp.getAudioSystem().postPlayEventNew(play_type, index, loop);
    }

    public void SetSoundVolume(int index, double volume) {
        GameApp.getAudioSystem().postSetVolumeEvent(index, volume);
    }

    public boolean IsSoundPlaying(int index) {
        return GameApp.getAudioSystem().IsSoundPlaying(index);
    }

    public void SetSoundLoop(int index, boolean b) {
        GameApp.getAudioSystem().SetSoundLoop(index, b);
    }

    /**
     * Stores the text for the next frame. The lock keeps renderGame from reading and clearing it
     * in the middle of this update.
     */
    public void OnEditTextChanged(final String edited) {
        mEditLock.lock();
        mEditString = edited;
        mEditLock.unlock();
    }

    public void ShowFlurryOffers(String placement_) {
        mActivity.ShowFlurryOffers(placement_);
    }

    public void EnableFlurryRewardAPI() {
    }

    public void RequestFlurryRewards(long startCount) {
        mActivity.RequestRewards(this, startCount);

    }

    public void InstallExternalApk(String path) 
    {
        mActivity.InstallExternalApk(path);
    }

    public String GetPurchaseNameById(final String id) {
        return nativeGetPurchaseNameById(id);

    }
    
    public void HeyZapChekin(final String name) {
        mActivity.HeyZapChekin(name);
    }
    
    public long GetCurrentTimeMillis() {
        return System.currentTimeMillis();
    }


    /**
     * Collects parameters from AddFlurryParam for the next SendFlurryEvent; a repeated key keeps
     * its last value.
     */
    private Map<String, String> flurryParams = new HashMap<String, String>();
    
    public void AddFlurryParam(final String key, final String value) {
        try
        {
            flurryParams.put(key, value);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the collected parameters with the event and then clears them. If the send throws, the
     * clear is skipped and the parameters carry over to the next event.
     */
    public void SendFlurryEvent(final String event, boolean timed) {
        try
        {
            mActivity.SendFlurryEvent(event,flurryParams, timed);
            flurryParams.clear();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void EndTimedEvent(final String event) {
        try
        {
            mActivity.EndFlurryTimedEvent(event);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // Native methods

    private native void nativeInit(String language, String dataFolder, String userDataDir,
                                   AssetsFileDescriptorData gameDataDescriptor,
                                   AssetsFileDescriptorData localizationDataDescriptor,
                                   AssetsFileDescriptorData audioDataDescriptor,
                                   AssetsFileDescriptorData wallpapersDataDescriptor,
                                   int platformType, int textureDescriptor);
    private native void nativeResize(int width, int height, int resolutionX, int resolutionY, int offsetX, int offsetY);
    private native void nativeUpdate();
    private native void nativeOnPause();
    private native void nativeOnResume();
    private native void nativeOnKeyEvent(int actionCode, int keyCode, int uniChar);
    private native void nativeOnTextEdited(String edited);
    private native void nativeOnTouchEvent(int actionCode, float x, float y);
    public native void nativeOnSubmitAchievement(String achievement, boolean result);
    public native void nativeOnSubmitHighscore(int score, String category, boolean result);
    public native void nativeOnPurchase(int result, String purch);
    public native void nativeShutdown();
    public native void nativeOnRated(int result);
    public native void nativeOnReward(long startCount);
    public native void nativeOnRewardComplete();

    public native void nativeOnRestoreTransactionResponse(int result);

    public native String nativeGetProfileName();

    public native String nativeGetPurchaseNameById(String id);

}
