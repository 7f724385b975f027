/**
 * Holds one boolean per input button and derives rising-edge states from two snapshots. A caller
 * keeps a held-state set and a previous snapshot; calling updateEdges on a third set makes each
 * flag true only on the frame its button goes from released to pressed. copyTo then saves the
 * current held state as the snapshot for the next comparison. The class has no other state, and
 * the call order decides which frame counts as the press.
 */
public class FlagSet {
	public boolean up;
	public boolean down;
	public boolean left;
	public boolean right;
	
	public boolean fire;
	public boolean pause;
	public boolean start;
	public boolean select;
	public boolean soft1;
	public boolean soft2;
	
	public boolean gameA;
	public boolean gameB;
	public boolean gameC;
	public boolean gameD;
	public boolean gameE;
	public boolean gameF;
	public boolean gameG;
	public boolean gameH;
	public boolean gameI;
	public boolean gameJ;
	
	/**
	 * Overwrites every one of the target's twenty flags with this set's values, so the target
	 * becomes a full snapshot for the next edge comparison.
	 */
	public void copyTo(FlagSet keys) {
		keys.up = up;
		keys.down = down;
		keys.left = left;
		keys.right = right;
		
		keys.gameG = gameG;
		keys.gameH = gameH;
		keys.gameI = gameI;
		keys.gameJ = gameJ;
		
		keys.fire = fire;
		keys.pause = pause;
		keys.start = start;
		keys.select = select;
		keys.soft1 = soft1;
		keys.soft2 = soft2;
		keys.gameA = gameA;
		keys.gameB = gameB;
		keys.gameC = gameC;
		keys.gameD = gameD;
		keys.gameE = gameE;
		keys.gameF = gameF;
	}
	
	/**
	 * Sets each flag of this set from newKeys (current) and keys (previous): true only when a flag
	 * was false in keys and is true in newKeys. For example, a fire button held for three frames
	 * gives fire true, false, false. Call it before the previous snapshot is overwritten, or no
	 * edge is ever seen.
	 */
	public void updateEdges(FlagSet newKeys, FlagSet keys) {
		// key up was pressed
		if(!keys.up && newKeys.up) up = true;
		else up = false;
		
		// key down was pressed
		if(!keys.down && newKeys.down) down = true;
		else down = false;
		
		// key left was pressed
		if(!keys.left && newKeys.left) left = true;
		else left = false;
		
		// key right was pressed
		if(!keys.right && newKeys.right) right = true;
		else right = false;
		
		// The remaining flags follow the same released-to-pressed rule as the four directions.
		if(!keys.gameG && newKeys.gameG) gameG = true;
		else gameG = false;
		
		if(!keys.gameH && newKeys.gameH) gameH = true;
		else gameH = false;
		
		if(!keys.gameI && newKeys.gameI) gameI = true;
		else gameI = false;
		
		if(!keys.gameJ && newKeys.gameJ) gameJ = true;
		else gameJ = false;
		
		if(!keys.fire && newKeys.fire) fire = true;
		else fire = false;
		
		if(!keys.pause && newKeys.pause) pause = true;
		else pause = false;
		
		if(!keys.start && newKeys.start) start = true;
		else start = false;
		
		if(!keys.select && newKeys.select) select = true;
		else select = false;
		
		if(!keys.soft1 && newKeys.soft1) soft1 = true;
		else soft1 = false;
		
		if(!keys.soft2 && newKeys.soft2) soft2 = true;
		else soft2 = false;
		
		if(!keys.gameA && newKeys.gameA) gameA = true;
		else gameA = false;
		
		if(!keys.gameB && newKeys.gameB) gameB = true;
		else gameB = false;
		
		if(!keys.gameC && newKeys.gameC) gameC = true;
		else gameC = false;
		
		if(!keys.gameD && newKeys.gameD) gameD = true;
		else gameD = false;
		
		if(!keys.gameE && newKeys.gameE) gameE = true;
		else gameE = false;
		
		if(!keys.gameF && newKeys.gameF) gameF = true;
		else gameF = false;
	}
}
