/**
 * Mutable holder of six public integers: position, per-step deltas, life and type.
 */
public class Bounds {
	public int x;
	public int y;
	public int stepX;
	public int stepY;
	public int life;
	public int type;
}
