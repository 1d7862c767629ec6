import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FpsTest {
	@Test
	void loopIsHeldToSixtyFramesASecond() {
		Fps fps = new Fps();
		long start = System.nanoTime();
		// As the AnimationTimer calls it: 60 frames, then the update that measures them.
		for (int i = 0; i < 60; i++) {
			fps.update();
			fps.stop();
		}
		long elapsedMs = (System.nanoTime() - start) / 1_000_000;
		assertTrue(elapsedMs >= 990, "60 frames took only " + elapsedMs + " ms");
		fps.update();
		assertTrue(fps.getFps() > 0 && fps.getFps() <= 60f, "fps " + fps.getFps());
	}
}
