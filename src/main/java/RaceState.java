/**
 * Plain mutable holder for position, previous position, step, speed, heading, gear, revs, spin and
 * damage values.
 */
public class RaceState {
	public int x;
	public int y;
	public int lastX;
	public int lastY;
	public int stepX;
	public int stepY;
	public int speed;
	public int heading;
	public int gear;
	public int revs;
	public int spinFrames;
	public int spinRate;
	public int[] damage;
}
