package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in for the cocos2d-x engine's activity: it shows the engine view and loads no
 * native library.
 */
public class Cocos2dxActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new Cocos2dxGLSurfaceView(this));
    }
}
