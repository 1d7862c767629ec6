/**
 * Paces and measures a frame loop: update counts frames and, every 60 frames, sets the rate from
 * elapsed milliseconds; stop, called after each frame's work, sleeps until elapsed time matches 60
 * frames per second.
 */
class Fps {
	public final int FPS = 60;
	private final int SAMPLE_COUNT = FPS;
	private long startTime = 0; //測定開始時のtime
	private int count = 0; //フレームカウント用
	private float fps = 0f;
	
	public float getFps() {return fps;}
	public Fps(){}
	
	public void update() {
		if(count == 0){
			startTime = System.currentTimeMillis();	
		}
		
		if(count == SAMPLE_COUNT){
			long t = System.currentTimeMillis();
			fps = 1000f / ((t - startTime) / (float)SAMPLE_COUNT);
			count = 0;
			startTime = t;
		}
		count++;
	}
	
	public void stop() {
		long t = System.currentTimeMillis();
		long  wait = 1000 * count / FPS - (t - startTime);
		if (wait > 0){
			try {
				Thread.sleep(wait);
			}catch (InterruptedException e) {}
		}
	}
}
