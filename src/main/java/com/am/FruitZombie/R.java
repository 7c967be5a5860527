package com.am.FruitZombie;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int icon=0x7f020000;
		public static final int ouya_icon=0x7f020001;
	}
	public static final class raw {
		public static final int snd_explotion_mp3=0x7f030000;
		public static final int snd_explotion_ogg=0x7f030001;
		public static final int snd_fruitdeath_mp3=0x7f030002;
		public static final int snd_fruitdeath_ogg=0x7f030003;
		public static final int snd_music_mp3=0x7f030004;
		public static final int snd_wick_mp3=0x7f030005;
		public static final int snd_wick_ogg=0x7f030006;
		public static final int snd_wrong1_mp3=0x7f030007;
		public static final int snd_wrong1_ogg=0x7f030008;
	}
}
