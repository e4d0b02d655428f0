/*
 * Drives GameView from the GL thread. Surface creation picks a texture compression type from the
 * driver's extension list and hands it to GameView; size changes go to resizeGame and each frame
 * goes to renderGame.
 */
package com.welberex;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

    private GameView mGameView = null;

    /**
     * These type codes are reported to GameView. Their order 1 to 4 must match GameView's
     * dataPackSuffix, which is indexed by code minus one.
     */
    private static final int ETC_TEXTURE = 1;
    private static final int PVRTC_TEXTURE = 2;
    private static final int ATC_TEXTURE = 3;
    private static final int DXT_TEXTURE = 4;
    
    private static final Map<String, Integer> textureCompressionTypes;

    static {
        textureCompressionTypes = new HashMap<String, Integer>();
        textureCompressionTypes.put("GL_OES_compressed_ETC1_RGB8_texture", ETC_TEXTURE);
        textureCompressionTypes.put("GL_IMG_texture_compression_pvrtc", PVRTC_TEXTURE);
        textureCompressionTypes.put("GL_AMD_compressed_ATC_texture", ATC_TEXTURE);
        textureCompressionTypes.put("GL_EXT_texture_compression_s3tc", DXT_TEXTURE);

    }
    
    public GameRenderer(GameView gameView) {
        mGameView = gameView;
    }

    /**
     * Rendering routine. Called when it is time to redraw the frame.
     * 
     * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        mGameView.renderGame(); // render current frame
    }

    /**
     * Called after surface was resized.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        mGameView.resizeGame(width, height);
    }

    /**
     * Called after surface was created. Logs renderer info and detects the
     * supported texture compression type.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        checkTextureCompressionSupport(gl);
    }
    
    private void checkTextureCompressionSupport(GL10 gl) {
        Log.w("GL","................GL_RENDERER:   " + gl.glGetString(GL10.GL_RENDERER));
        
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        // The extension string is space separated, so each token is one extension name, looked up
        // by exact match in the map.
        String[] extArray = extensions.split(" ");
        
        // Stays 0, meaning no supported format, when no listed extension matches.
        int tcType = 0;
        
        for (int i = 0; i < extArray.length; i++) {
            Log.w("GL","................GL_EXTENSION: <" + extArray[i] + ">");
            Integer type = textureCompressionTypes.get(extArray[i]);
            
            if (type != null) {
                tcType = type; 
                // Any match above ETC ends the scan, so ETC is kept only when no other listed
                // format appears, and among the others the first in the string wins. For example,
                // an ETC1 entry followed by the ATC entry sets 1, then 3, and stops.
                if (tcType > ETC_TEXTURE) break;
            }
        }
        
        Log.w("GL","................TEXTURE COMPRESSION: " + tcType);
        
        if (mGameView != null) {
            mGameView.setTextureCompressionType(tcType);
        } else {
            Log.w("GameRender", "GameView is NULL");            
        }
    }
}
