public class RaceState {
	public int leftEdge;
	public int topEdge;
	public int rightEdge;
	public int bottomEdge;
	public int stepX;
	public int stepY;
	public int offsetX;
	public int offsetY;
	public int speed;
	public int mode;
	public int gear;
	public int heading;
	public int lap;
	public int[] samples;
}
