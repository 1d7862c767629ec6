/*
 * Runs a small JavaFX apple-catching game as a set of scenes (title, game, result, ranking) drawn
 * on one pane. A per-frame timer calls gameLoop, which first lets SceneManager apply any pending
 * scene change by clearing the pane and building that scene, then runs the current scene's update.
 * Buttons and the game timer only request changes through changeScene, so a switch takes effect at
 * the start of the next frame. After the result scene, scores are appended to a text file as
 * name:count lines, and the ranking scene reads them back and shows the top five.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class Main extends Application {
	private boolean isDebug = false;
	
	/**
	 * Scene shown now and scene requested for the next frame; None in next_scene means no change
	 * is pending.
	 */
	private eScene current_scene = eScene.None;
	private eScene next_scene = eScene.Title;
	
	/**
	 * Held-arrow state, set by key events and read on each game frame, so movement continues for
	 * as long as a key is held.
	 */
	private boolean isLeft, isRight;
	
	private final int WIDTH = 800;
	private final int HEIGHT = 600;
	
	private Pane pane;
	
	private Fps fps;
	
	Text t_fps = new Text(WIDTH - 45, 15, "fps");
	
	ImageView img_background = new ImageView("background.png");
	
	Text t_title;
	
	Random rnd = new Random();
	
	Sprite player;
	private final int BOX_WIDTH = 80;
	private final int BOX_HEIGHT = 30;
	
	private int catch_count;
	
	/**
	 * Apple sprites reused for the whole game; only the first active_count of them fall.
	 */
	Sprite[] apples = new Sprite[5];
	private final int APPLE_WIDTH = 45;
	private final int APPLE_HEIGHT = 45;
	
	private final int APPLE_COUNT = 5;
	private int active_count;
	
	Text t_timer;
	/**
	 * Remaining game time in frames; gameInit sets 60*60, which at 60 frames per second is 60
	 * seconds.
	 */
	private int timer;
	
	Text t_result;
	TextField tf_name;
	
	private final String filename = "play_data.txt";

	public static void main(String[] args) {
		launch(args);
	}
	
	@Override
	public void start(Stage primaryStage) throws Exception {		
		// 画面表示
		pane = new Pane();
		Scene scene = new Scene(pane, WIDTH, HEIGHT);
		primaryStage.setScene(scene);
		primaryStage.setTitle("catch the apple");
		primaryStage.show();

		// キーボードイベントの設定
		scene.setOnKeyPressed(event -> {keyPressed(event);});
		scene.setOnKeyReleased(event -> {keyReleased(event);});
		
		// fps実装部分
		fps = new Fps();
		
		// JavaFX calls handle once per frame on the application thread; fps.stop sleeps there
		// after the game work to hold the loop near 60 frames per second.
		new AnimationTimer() {
			@Override
			public void handle(long now) {
				fps.update();
	
				gameLoop();
				
				fps.stop(); //fps維持のための処理
			}
		}.start();
	}

	private void keyPressed(KeyEvent event) {
		switch(event.getCode()) {
		case LEFT:
			isLeft = true;
			break;
		case RIGHT:
			isRight = true;
			break;
		default:
			break;
		}
	}
	
	private void keyReleased(KeyEvent event) {
		switch(event.getCode()) {
		case LEFT:
			isLeft = false;
			break;
		case RIGHT:
			isRight = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Only records the request; SceneManager applies it at the start of the next gameLoop, so a
	 * scene is not rebuilt in the middle of an update.
	 */
	private void changeScene(eScene next_scene) {
		this.next_scene = next_scene;
	}
	
	private void SceneManager() {
		// On the first frame current_scene is still None, so the title scene is forced regardless
		// of any request.
		if (current_scene == eScene.None) {
			next_scene = eScene.Title;
		}

		if (next_scene == eScene.None) {return;}

		// Each case rebuilds the pane for the new scene, then clears next_scene so the build
		// happens once per change.
		switch (next_scene) {
		case Title:
			titleInit();
			current_scene = eScene.Title;
			next_scene = eScene.None;
			System.out.println("change to title scene");
			break;
		case Game:
			gameInit();
			current_scene = eScene.Game;
			next_scene = eScene.None;
			System.out.println("change to game scene");
			break;
		case Result:
			resultInit();
			current_scene = eScene.Result;
			next_scene = eScene.None;
			System.out.println("change to result scene");
			break;
		case Ranking:
			rankingInit();
			current_scene = eScene.Ranking;
			next_scene = eScene.None;
			System.out.println("change to ranking scene");
			break;
		default:
			break;
		}
		
		if (isDebug) {
			Line verticalLine = new Line(400, 0, 400, HEIGHT);
			Line horizontalLine = new Line(0, 300, WIDTH, 300);
			
			pane.getChildren().add(verticalLine);
			pane.getChildren().add(horizontalLine);
			
			pane.getChildren().add(t_fps);
		}
	}
	
	private void gameLoop() {
		SceneManager();
		
		switch(current_scene) {
		case Title:
			titleUpdate();
			break;
		case Game:
			gameUpdate();
			break;
		case Result:
			resultUpdate();
			break;
		case Ranking:
			rankingUpdate();
		default:
			break;
		}
		
		if (isDebug) {t_fps.setText(String.format("%.1f", fps.getFps()) + "fps");}
	}

	private void PaneInit() {
		// Removes every node so the next scene starts from an empty pane.
		pane.getChildren().removeAll(pane.getChildren());
	}
	
	private void titleInit() {
		PaneInit();
		
		// 背景画像の設定
		pane.getChildren().add(img_background);

		// タイトルの表示
		t_title = new Text("りんご拾いゲーム");
		t_title.setFont(new Font(40));
		t_title.setFill(Color.WHITE);
		t_title.setWrappingWidth(270);
		// Centres the text on the 800-pixel-wide scene: 400 - 270/2 = 265.
		t_title.setTranslateX(400 - t_title.getWrappingWidth() / 2);
		t_title.setTranslateY(300);
		pane.getChildren().add(t_title);

		// ボタンの設定
		Button button = new Button("スタート");
		button.setId("to game");
		button.setPrefWidth(80);
		button.setPrefHeight(30);
		// Same centring for the button: 400 - 80/2 = 360.
		button.setLayoutX(400 - button.getPrefWidth() / 2);
		button.setLayoutY(360);
		button.addEventHandler(ActionEvent.ANY, new ButtonAction());
		pane.getChildren().add(button);
		
		button = new Button("ランキング");
		button.setId("to ranking");
		button.setPrefWidth(80);
		button.setPrefHeight(30);
		button.setLayoutX(400 - button.getPrefWidth() / 2);
		button.setLayoutY(410);
		button.addEventHandler(ActionEvent.ANY, new ButtonAction());
		pane.getChildren().add(button);
	}
	
	private void titleUpdate() {
		
	}

	private void gameInit() {
		PaneInit();
		
		// 背景画像の設定
		pane.getChildren().add(img_background);
		
		// プレイヤーの構成要素の定義
		player = new Sprite(360, 480, BOX_WIDTH, BOX_HEIGHT, Color.RED);
		player.setImage("box.png");
		pane.getChildren().add(player.getImage());
		if(isDebug) {pane.getChildren().add(player);}
		
		// 落下物の構成要素の定義
		catch_count = 0;
		for (int i = 0; i < APPLE_COUNT; i++) {
			// Each apple starts two heights above the top (y = -90) at a random x from 0 to 754,
			// so its 45-pixel width stays inside the 800-pixel scene.
			apples[i] = new Sprite(rnd.nextInt(WIDTH - APPLE_WIDTH), -APPLE_HEIGHT * 2, APPLE_WIDTH, APPLE_HEIGHT, Color.BLUE);
			apples[i].setImage("apple.png");
			pane.getChildren().add(apples[i].getImage());
			if(isDebug) {pane.getChildren().add(apples[i]);}
		}
		// No apple falls yet; gameUpdate activates them one at a time.
		active_count = 0;
		
		// タイマーの設定
		t_timer = new Text(10, 30, "time");
		t_timer.setFont(new Font(20));
		t_timer.setFill(Color.WHITE);
		timer = 60 * 60;
		pane.getChildren().add(t_timer);
	}
	
	private void gameUpdate() {
		// プレイヤーの挙動　　
		if (isLeft) {
			player.addX(-3);
		}
		if (isRight) {
			player.addX(3);
		}
			
		// Keeps the box inside the scene: x stays between 0 and 800 - 80 = 720.
		if (player.getTranslateX() < 0) {player.setTranslateX(0);}
		if (player.getTranslateX() > WIDTH - BOX_WIDTH) {player.setTranslateX(WIDTH - BOX_WIDTH);}
			
		// Moves the box image to the rectangle's new position.
		player.update();
			
		// 落下物の挙動
		if (timer % 720 == 0 && active_count < APPLE_COUNT) {
			active_count++;
			System.out.println("timer : " + timer / 60 + " -> active : " + active_count);
		}
			
		for(int i = 0; i < APPLE_COUNT; i++) {
			// Active apples fall 3 pixels per frame; one that passes the bottom or was caught is
			// marked dead and, on its next frame, returns to y = -90 at a new random x.
			if (i < active_count) {
				if (apples[i].isDead == false) {
					apples[i].addY(3);
					if (apples[i].getTranslateY() > HEIGHT) {
						apples[i].isDead = true;
					}
				}else {
					apples[i].isDead = false;
					apples[i].setTranslateX(rnd.nextInt(WIDTH - APPLE_WIDTH));
					apples[i].setTranslateY(-APPLE_HEIGHT * 2);
				}
			}
			// Runs for inactive apples too, keeping their images at the start position above the
			// scene.
			apples[i].update();
		}
			
		// Runs after the move loop, so a caught apple is marked dead now and moved back to the top
		// on the next frame before this check runs again, which keeps it from being counted twice.
		for(int i = 0; i < active_count; i++) {
			if(player.isHit(apples[i]) == true) {
				apples[i].isDead = true;
				catch_count++;
			}
		}
			
		timer--;
		// Integer division shows whole seconds: 3599 frames left shows 59sec.
		t_timer.setText(timer / 60 + "sec");
		// timer first drops below zero after 3601 game frames; the result scene is then built on
		// the following frame.
		if (timer < 0) {
			System.out.println("catch_count : " + catch_count);
			System.out.println("game over!!");
			changeScene(eScene.Result);
		}
	}

	private void resultInit() {
		PaneInit();
		
		// 背景画像の設定
		pane.getChildren().add(img_background);
		
		// 結果の表示
		t_result = new Text("結果：" + catch_count + "個");
		t_result.setFont(new Font(40));
		t_result.setFill(Color.WHITE);
		t_result.setWrappingWidth(230);
		t_result.setTranslateX(400 - t_result.getWrappingWidth() / 2);
		t_result.setTranslateY(240);
		pane.getChildren().add(t_result);
		
		// ボタンの設定
		Button button = new Button("タイトルへ");
		button.setId("to title");
		button.setPrefWidth(80);
		button.setPrefHeight(30);
		button.setLayoutX(400 - button.getPrefWidth() / 2);
		button.setLayoutY(360);
		button.addEventHandler(ActionEvent.ANY, new ButtonAction());
		pane.getChildren().add(button);
		
		// 名前入力欄の設定
		tf_name = new TextField();
		tf_name.setPromptText("名前を入力してください");
		tf_name.setPrefWidth(160);
		tf_name.setPrefHeight(30);
		tf_name.setLayoutX(400 - tf_name.getPrefWidth() / 2);
		// Centres the field vertically on y = 300: 300 - 30/2 = 285.
		tf_name.setLayoutY(300 - tf_name.getPrefHeight() / 2);
		pane.getChildren().add(tf_name);
	}
	
	private void resultUpdate() {
		
	}
	
	private void rankingInit() {
		PaneInit();
		
		// 背景画像の設定
		pane.getChildren().add(img_background);
		
		// ボタンの設定
		Button button = new Button("戻る");
		button.setId("to title");
		button.setPrefWidth(80);
		button.setPrefHeight(30);
		button.setLayoutX(400 - button.getPrefWidth() / 2);
		button.setLayoutY(480);
		button.addEventHandler(ActionEvent.ANY, new ButtonAction());
		
		// VBoxの設定
		VBox box = new VBox();
		box.setAlignment(Pos.CENTER);
		box.setPadding(new Insets(20));
		box.setSpacing(15);
		box.setPrefWidth(600);
		box.setPrefHeight(600);
		// Centres the 600-by-600 box in the 800-by-600 scene, at layout (100, 0).
		box.setLayoutX(400 - box.getPrefWidth() / 2);
		box.setLayoutY(300 - box.getPrefHeight() / 2);
		pane.getChildren().add(box);
		
		// Added after the box, so the button is drawn above it.
		pane.getChildren().add(button);
		
		Map<String, Integer> map = readData();
		List<Entry<String, Integer>> list = new ArrayList<>(map.entrySet());
		// Sorts entries by score, highest first; the sort is stable, so equal scores keep the
		// HashMap's iteration order.
		Collections.sort(list, new Comparator<Entry<String, Integer>>() {
			@Override
			public int compare(Entry<String, Integer> o1, Entry<String, Integer> o2) {
				return o2.getValue().compareTo(o1.getValue());
			}
		});
		
		Font font = new Font(30);
		int index = 0;
		for(Entry<String, Integer> e : list) {
			// Only the first five entries get labels; names longer than 10 characters are cut to
			// 10.
			if (index < 5) {
				String str = e.getKey();
				if (str.length() > 10) {
					str = str.substring(0, 10);
				}

				// Example: a third entry Taro with 12 gives " 3位  Taro : 12個 ".
				String scoreData = " " + (index + 1) + "位  " + str + " : " + e.getValue().toString() + "個 ";
				Label scoreLabel = new Label(scoreData);
				scoreLabel.setFont(font);
				scoreLabel.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));

				box.getChildren().add(scoreLabel);
			}
			index++;
		}
	}
	
	private void rankingUpdate() {
		
	}
	
	private class ButtonAction implements EventHandler<ActionEvent>{
		@Override
		public void handle(ActionEvent event) {
			// Routes by the id given to each button when its scene was built.
			Button button = (Button) event.getTarget();
			
			if (button.getId() == "to game") {
				changeScene(eScene.Game);
			}
			
			if (button.getId() == "to title") {
				// Leaving the result scene saves the score under the typed name before the title
				// is rebuilt.
				if (current_scene == eScene.Result) {
					saveData(tf_name.getText());
				}
				changeScene(eScene.Title);
			}
			
			if (button.getId() == "to ranking") {
				changeScene(eScene.Ranking);
			}
		}
	}
	
	// マップの読み込み
	public Map<String, Integer> readData() {
		// Each line is split at its last colon, so Taro:12 becomes Taro mapped to 12; a repeated
		// name keeps the value from its later line. A missing file is printed and gives an empty
		// map, so the ranking shows no rows.
		Map<String, Integer> map = new HashMap<>();
		
		try {
			File file = new File(filename);
			BufferedReader br = new BufferedReader(new FileReader(file));
			
			String line = br.readLine();
			while (line != null) {
				int idx = line.lastIndexOf(":");
				map.put(line.substring(0, idx), Integer.parseInt(line.substring(idx + 1)));
				line = br.readLine();
			}

			br.close();

		} catch (FileNotFoundException e) {
			System.out.println(e);
		} catch (IOException e) {
			System.out.println(e);
		}
		
		return map;
	}
    
    // データの保存
    public void saveData(String name) {
    	// An empty name is stored as NoName; the score is appended as a new name:count line, and
    	// the file is created if it does not exist.
    	if (name.equals("")) {
    		name = "NoName";
    	}
    	System.out.println(name + ":" + catch_count);
    	
    	try {
			FileWriter fw = new FileWriter(filename, true);
			PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
			pw.println(name + ":" + catch_count);
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	public enum eScene {
		Title,
		Game,
		Result,
		Ranking,
		None,
	}
}
