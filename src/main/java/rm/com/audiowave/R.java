package rm.com.audiowave;

public final class R {
	public static final class styleable {
		public static final int[] AudioWaveView = new int[] { R.attr.animateExpansion, 
			R.attr.chunkHeight, R.attr.chunkRadius, R.attr.chunkSpacing, 
			R.attr.chunkWidth, R.attr.minChunkHeight, R.attr.progress, 
			R.attr.touchable, R.attr.waveColor };
		public static final int AudioWaveView_animateExpansion = 0;
		public static final int AudioWaveView_chunkHeight = 1;
		public static final int AudioWaveView_chunkRadius = 2;
		public static final int AudioWaveView_chunkSpacing = 3;
		public static final int AudioWaveView_chunkWidth = 4;
		public static final int AudioWaveView_minChunkHeight = 5;
		public static final int AudioWaveView_progress = 6;
		public static final int AudioWaveView_touchable = 7;
		public static final int AudioWaveView_waveColor = 8;
	};

	public static final class attr {
		public static final int animateExpansion = 2130968623;
		public static final int chunkHeight = 2130968710;
		public static final int chunkRadius = 2130968711;
		public static final int chunkSpacing = 2130968712;
		public static final int chunkWidth = 2130968713;
		public static final int minChunkHeight = 2130968953;
		public static final int progress = 2130968982;
		public static final int touchable = 2130969101;
		public static final int waveColor = 2130969120;
	};
}
