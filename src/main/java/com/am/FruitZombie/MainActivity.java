package com.am.FruitZombie;

import org.haxe.nme.GameActivity;

public class MainActivity extends GameActivity {
}
