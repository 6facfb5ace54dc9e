/*
 * Holds one fixed-size record of signed shorts that readFrom fills in a single pass. The order of
 * reads is the record layout, and it differs from the order of the declarations: value18 to
 * value20 are read after the fifteen index entries, not after the movement values. The record is
 * 72 shorts, which is 144 bytes: 2 indices, 17 single values, 15 entries of 3 shorts each, then 3
 * values and 5 values. Fields that the stream stores one-based are shifted to zero-based as they
 * are read.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class LayoutData {
	// 文件中为从1开始的索引, 读取时减1
	public short firstIndex, secondIndex;
	/**
	 * These 17 values are read in their declared order, straight after the two indices and with no
	 * adjustment.
	 */
	public short maxGauge, maxHealthCap, hurtFlashFrames, walkSpeed, dashSpeed, sprintSpeed, skillCooldown, warpDamage, warpImpact;
	public short jumpX, jumpY, dashAttackSpeed, airAttackBounce, highAirAttackBounce, specialCooldown, sweepDamage, sweepKnockback;
	/**
	 * These are declared here but read only after all fifteen entries.
	 */
	public short value18, value19, value20;

	// 每组: 索引(读取时减1) + 两个值
	public short entry1Index, entry1First, entry1Second;
	public short entry2Index, entry2First, entry2Second;
	public short entry3Index, entry3First, entry3Second;
	public short entry4Index, entry4First, entry4Second;
	public short entry5Index, entry5First, entry5Second;
	public short entry6Index, entry6First, entry6Second;
	public short entry7Index, entry7First, entry7Second;
	public short entry8Index, entry8First, entry8Second;
	public short entry9Index, entry9First, entry9Second;
	public short entry10Index, entry10First, entry10Second;
	public short entry11Index, entry11First, entry11Second;
	public short entry12Index, entry12First, entry12Second;
	public short entry13Index, entry13First, entry13Second;
	public short entry14Index, entry14First, entry14Second;
	/**
	 * The middle value of the fifteenth entry is stored in level, not in an entry15First field.
	 */
	public short entry15Index, level, entry15Second;

	public short value21, value22, value23, value24, value25;

	/**
	 * Each readShort consumes two bytes. If the stream ends early, the read throws EOFException
	 * and the fields read before it keep their new values.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		// A stored index of 1 becomes 0, so a stored 0 becomes -1.
		firstIndex = (short)(in.readShort() - 1);
		secondIndex = (short)(in.readShort() - 1);
		maxGauge = in.readShort();
		maxHealthCap = in.readShort();
		hurtFlashFrames = in.readShort();
		walkSpeed = in.readShort();
		dashSpeed = in.readShort();
		sprintSpeed = in.readShort();
		skillCooldown = in.readShort();
		warpDamage = in.readShort();
		warpImpact = in.readShort();
		jumpX = in.readShort();
		jumpY = in.readShort();
		dashAttackSpeed = in.readShort();
		airAttackBounce = in.readShort();
		highAirAttackBounce = in.readShort();
		specialCooldown = in.readShort();
		sweepDamage = in.readShort();
		sweepKnockback = in.readShort();

		// Only the first short of each entry is shifted down by one. The two values after it are
		// kept as stored.
		entry1Index = (short)(in.readShort() - 1);
		entry1First = in.readShort();
		entry1Second = in.readShort();

		entry2Index = (short)(in.readShort() - 1);
		entry2First = in.readShort();
		entry2Second = in.readShort();

		entry3Index = (short)(in.readShort() - 1);
		entry3First = in.readShort();
		entry3Second = in.readShort();

		entry4Index = (short)(in.readShort() - 1);
		entry4First = in.readShort();
		entry4Second = in.readShort();

		entry5Index = (short)(in.readShort() - 1);
		entry5First = in.readShort();
		entry5Second = in.readShort();

		entry6Index = (short)(in.readShort() - 1);
		entry6First = in.readShort();
		entry6Second = in.readShort();

		entry7Index = (short)(in.readShort() - 1);
		entry7First = in.readShort();
		entry7Second = in.readShort();

		entry8Index = (short)(in.readShort() - 1);
		entry8First = in.readShort();
		entry8Second = in.readShort();

		entry9Index = (short)(in.readShort() - 1);
		entry9First = in.readShort();
		entry9Second = in.readShort();

		entry10Index = (short)(in.readShort() - 1);
		entry10First = in.readShort();
		entry10Second = in.readShort();

		entry11Index = (short)(in.readShort() - 1);
		entry11First = in.readShort();
		entry11Second = in.readShort();

		entry12Index = (short)(in.readShort() - 1);
		entry12First = in.readShort();
		entry12Second = in.readShort();

		entry13Index = (short)(in.readShort() - 1);
		entry13First = in.readShort();
		entry13Second = in.readShort();

		entry14Index = (short)(in.readShort() - 1);
		entry14First = in.readShort();
		entry14Second = in.readShort();

		entry15Index = (short)(in.readShort() - 1);
		level = in.readShort();
		entry15Second = in.readShort();

		// These three are read at this point in the stream, whatever their place among the
		// declarations.
		value18 = in.readShort();
		value19 = in.readShort();
		value20 = in.readShort();

		value21 = in.readShort();
		value22 = in.readShort();
		value23 = in.readShort();
		value24 = in.readShort();
		value25 = in.readShort();
	}
}
