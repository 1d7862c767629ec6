/*
 * Pairs a rectangle, which holds the position and serves as the hit box, with an optional image
 * drawn centred on it. Callers move the rectangle through its translate values, then call update
 * so the image follows; isHit tests overlap of both rectangles' bounds in their parent.
 */
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

class Sprite extends Rectangle {
	public boolean isDead;
	private ImageView img = null;
	
	// コンストラクタ
	public Sprite(int x, int y, int width, int height, Color color) {
		super(width, height);
		setStroke(color);
		setStrokeWidth(1);
		setFill(null);
		
		isDead = false;
		
		setTranslateX(x);
		setTranslateY(y);
	}
	public ImageView getImage() {
		if (img != null) {
			return img;
		}
		System.out.println("getImage() : imgがnullのため値が返せません");
		return new ImageView();
	}
	public void setImage(String img_url) {
		img = new ImageView(img_url);
	}
	public void addX(int x) {setTranslateX(getTranslateX() + x);}
	public void addY(int y) {setTranslateY(getTranslateY() + y);}
	public void update() {
		if(img != null) {
			// Example: a box at x = 360 with width 80 and a 100-pixel-wide image gives 360 + 40 -
			// 50 = 350.
			img.setLayoutX(getTranslateX() + getWidth() / 2 - img.getImage().getWidth() / 2);
			img.setLayoutY(getTranslateY() + getHeight() / 2 - img.getImage().getHeight() / 2);
		}
	}
	public boolean isHit(Sprite sprite) {
		if (getBoundsInParent().intersects(sprite.getBoundsInParent())) {
			return true;
		}
		return false;
	}
}
