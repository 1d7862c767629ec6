/*
 * Starts one game on the JavaFX thread and walks it through the title, game, result and ranking
 * scenes, checking what each scene shows and what play_data.txt holds. Every read of or action on
 * the scene goes through fx, and waitFor polls for scene changes because those happen on the FX
 * thread after the call returns. The static main and stage are shared by all tests, so each test
 * depends on the scene the previous one left.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives one running game as a player does, scene by scene; the tests run in order and each starts
 * where the one before left the game. The working directory is target/, where play_data.txt is
 * written.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
	/**
	 * Deleted before and after the run so the saved scores come only from these tests.
	 */
	static final Path DATA = Path.of("play_data.txt");
	static Main main;
	static Stage stage;

	@BeforeAll
	static void startGame() throws Exception {
		Files.deleteIfExists(DATA);
		// The toolkit must be started once before any Stage is built; a second startup in the same
		// JVM throws.
		Platform.startup(() -> {});
		main = new Main();
		stage = fx(() -> new Stage());
		fx(() -> {main.start(stage); return null;});
	}

	@AfterAll
	static void removeData() throws Exception {
		Files.deleteIfExists(DATA);
	}

	/**
	 * Queues the call on the FX thread and blocks the test thread for up to 10 seconds; an
	 * exception inside the call comes back as an ExecutionException.
	 */
	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	static List<Node> shown() throws Exception {
		// Copied so the test thread can stream the nodes while the FX thread changes the live
		// child list; the root must be a Pane.
		return fx(() -> List.copyOf(((Pane) stage.getScene().getRoot()).getChildren()));
	}

	static Button button(String id) throws Exception {
		// Null means no shown node has that id, which waitFor treats as not there yet.
		return (Button) shown().stream().filter(n -> id.equals(n.getId())).findFirst().orElse(null);
	}

	static void click(String id) throws Exception {
		Button b = button(id);
		assertNotNull(b, "no button " + id);
		fx(() -> {b.fire(); return null;});
	}

	static void key(EventType<KeyEvent> type, KeyCode code) throws Exception {
		fx(() -> {Event.fireEvent(stage.getScene(), new KeyEvent(type, "", "", code, false, false, false, false)); return null;});
	}

	/**
	 * Checks the condition every 20 ms and fails the test only once the deadline has passed while
	 * the condition is still false.
	 */
	static void waitFor(String what, long seconds, Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (!condition.call()) {
			assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static void waitForTitle() throws Exception {
		waitFor("title scene", 5, () -> button("to game") != null);
	}

	static double playerX() throws Exception {
		return fx(() -> main.player.getTranslateX());
	}

	@Test @Order(1)
	void startShowsTitleScene() throws Exception {
		waitForTitle();
		assertEquals("catch the apple", fx(() -> stage.getTitle()));
		assertTrue(shown().contains(main.t_title));
		assertEquals("りんご拾いゲーム", main.t_title.getText());
		assertEquals("スタート", button("to game").getText());
		assertEquals("ランキング", button("to ranking").getText());
	}

	@Test @Order(2)
	void roundMovesBoxCatchesApplesAndEndsOnResult() throws Exception {
		click("to game");
		waitFor("game scene", 5, () -> main.t_timer != null && shown().contains(main.t_timer));
		List<Node> nodes = shown();
		assertTrue(nodes.contains(main.player.getImage()));
		for (Sprite apple : main.apples) {
			assertTrue(nodes.contains(apple.getImage()));
		}

		// The box stops at the edges.
		key(KeyEvent.KEY_PRESSED, KeyCode.RIGHT);
		waitFor("box at the right edge", 10, () -> playerX() >= 720);
		// Gives the held key more frames, so a box that could pass the edge would have done so by
		// the next check.
		Thread.sleep(200);
		assertEquals(720, playerX());
		key(KeyEvent.KEY_RELEASED, KeyCode.RIGHT);
		key(KeyEvent.KEY_PRESSED, KeyCode.LEFT);
		waitFor("box at the left edge", 10, () -> playerX() <= 0);
		Thread.sleep(200);
		assertEquals(0, playerX());
		key(KeyEvent.KEY_RELEASED, KeyCode.LEFT);

		// Steers the box under the first apple until the round ends by itself.
		waitFor("the end of the round", 150, () -> {
			// Horizontal offset of the apple from the box: apple at 100 and box at 50 give 100 +
			// 22.5 - 50 - 40 = 32.5, so RIGHT is pressed and LEFT released.
			double d = fx(() -> main.apples[0].getTranslateX() + 22.5 - main.player.getTranslateX() - 40);
			// Within 3 of zero both keys are released, so the box rests instead of swinging back
			// and forth.
			key(d > 3 ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, KeyCode.RIGHT);
			key(d < -3 ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, KeyCode.LEFT);
			return main.t_result != null;
		});
		// Releases both keys so no held key is left in the game state for the next scenes.
		key(KeyEvent.KEY_RELEASED, KeyCode.RIGHT);
		key(KeyEvent.KEY_RELEASED, KeyCode.LEFT);
		waitFor("result scene", 5, () -> shown().contains(main.t_result) && shown().contains(main.tf_name));
		assertTrue(caught() >= 1, main.t_result.getText());
	}

	static int caught() {
		// Fails the test unless the whole result text matches, then returns the caught count.
		Matcher m = Pattern.compile("結果：(\\d+)個").matcher(main.t_result.getText());
		assertTrue(m.matches(), main.t_result.getText());
		return Integer.parseInt(m.group(1));
	}

	@Test @Order(3)
	void resultSavesNamedAndUnnamedScores() throws Exception {
		int n = caught();
		// The name is set before leaving, since the score is written when the result scene goes
		// back to the title.
		fx(() -> {main.tf_name.setText("tester"); return null;});
		click("to title");
		waitForTitle();
		assertEquals(List.of("tester:" + n), Files.readAllLines(DATA));

		// An empty name is saved as NoName and appended after the earlier line.
		fx(() -> {main.saveData(""); return null;});
		assertEquals(List.of("tester:" + n, "NoName:" + n), Files.readAllLines(DATA));
	}

	static List<String> ranking() throws Exception {
		click("to ranking");
		waitFor("ranking scene", 5, () -> shown().stream().anyMatch(n -> n instanceof VBox));
		VBox box = (VBox) shown().stream().filter(n -> n instanceof VBox).findFirst().get();
		List<String> rows = fx(() -> box.getChildren().stream().map(n -> ((Label) n).getText()).collect(Collectors.toList()));
		click("to title");
		waitForTitle();
		return rows;
	}

	@Test @Order(4)
	void rankingListsTopFiveAndBackSavesNothing() throws Exception {
		// Expected rows sort by count and show each name once with its best count: alice keeps 7,
		// so eve:3 takes fifth place; the long name is cut to ten characters and x:y keeps its
		// inner colon.
		List<String> data = List.of("alice:5", "bob:9", "carol:2", "alice:7", "abcdefghijklmno:8", "x:y:6", "dave:1", "eve:3");
		Files.write(DATA, data);
		assertEquals(List.of(" 1位  bob : 9個 ", " 2位  abcdefghij : 8個 ", " 3位  alice : 7個 ",
				" 4位  x:y : 6個 ", " 5位  eve : 3個 "), ranking());
		// Viewing the ranking leaves the file unchanged.
		assertEquals(data, Files.readAllLines(DATA));

		Files.delete(DATA);
		// With no file the list is empty and no file is created.
		assertEquals(List.of(), ranking());
		assertFalse(Files.exists(DATA));
	}
}
