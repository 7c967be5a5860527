/*
 * Stand-in for the NME engine's GameActivity (the engine is not rebuilt here). Its screen is a
 * plain placeholder: one solid colour where the engine would draw the game.
 */
package org.haxe.nme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View gameScreen = new View(this);
        gameScreen.setBackgroundColor(0xFF1B5E20);
        setContentView(gameScreen);
    }
}
