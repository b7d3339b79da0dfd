package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Plain stand-in for the cocos2d-x engine's view: queued events run in order on the main thread,
 * in place of the engine's GL thread.
 */
public class Cocos2dxGLSurfaceView extends View
{
    private static Cocos2dxGLSurfaceView mInstance = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context)
    {
        super(context);
        mInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance()
    {
        return mInstance;
    }

    public void queueEvent(Runnable runnable)
    {
        mHandler.post(runnable);
    }
}
