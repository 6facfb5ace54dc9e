/*
 * Short-lived effect or hazard actor whose behaviour is chosen by a kind code fixed at
 * construction. The constructor maps the kind to a cached sprite asset and a start frame. spawnAt
 * places a mob at a fixed point, while spawnFollowing ties it to an owner and repositions it to
 * that owner each update. update advances the animation and hides the mob when its cycle count or
 * last step is reached. The portal kinds also damage the player and knock the player back on
 * overlap, and SLASH and GLOW feed lifetime to applyTile when painting.
 */
package game;

import app.game.Rect;
import app.game.SpriteSheet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Mob extends Character {
	public static final byte SPR_MOB_X = 1;
	public static final byte SPR_MOB_Y = 2;
	public static final byte SPR_MOB_Z = 3;
	public static final byte SPR_MOB_S = 4;
	public static final byte SPR_MOB_T = 5;
	public static final byte SPR_MOB_A = 6;
	public static final byte SPR_MOB_B = 7;
	public static final byte SPR_MOB_C = 8;
	public static final byte SPR_MOB_D = 9;
	public static final byte SPR_MOB_E = 10;
	public static final byte SPR_MOB_F = 11;
	public static final byte SPR_ROUND_PORTAL = 12;

	public static final byte TYPE_FIREBALL = 1;
	public static final byte TYPE_SPECIAL = 2;
	public static final byte TYPE_BEAM = 3;
	public static final byte TYPE_ARROW = 4;
	public static final byte TYPE_BULLET = 5;
	public static final byte TYPE_MUSCLE = 6;
	public static final byte TYPE_CHMELL = 7;
	public static final byte TYPE_FLAME = 8;
	public static final byte TYPE_RING = 10;
	public static final byte TYPE_SHELL = 11;
	public static final byte TYPE_BALL = 16;
	public static final byte TYPE_SLASH = 21;
	public static final byte TYPE_SMOKE = 24;
	public static final byte TYPE_GLOW = 29;
	public static final byte TYPE_ARC = 30;
	public static final byte TYPE_INCENSE = 33;
	public static final byte TYPE_TRAP = 34;
	public static final byte TYPE_PORTAL_LEFT = 50;
	public static final byte TYPE_PORTAL_RIGHT = 51;
	public static final byte TYPE_ROUND_PORTAL = 52;

	public static final byte STATE_HIDDEN = 1;

	/**
	 * Selects the branch taken in every switch of this class.
	 */
	private byte kind;
	/**
	 * Start frame index; only PORTAL_RIGHT starts at 1.
	 */
	private byte effectPhase;
	/**
	 * For most kinds, the animation cycles left before hiding. For SLASH and GLOW, a value that
	 * falls from 255 to a floor of 20.
	 */
	private short lifetime = 1;
	/**
	 * Stays null for spawnAt mobs, so followTarget does nothing for them.
	 */
	private Character owner;
	private short damage;
	private short knockback;

	/**
	 * Several kinds share an asset, such as RING, SHELL, SPECIAL and ARROW on SPR_MOB_X. An
	 * unlisted kind, such as 9, throws IllegalArgumentException.
	 */
	private Mob(byte variant) {
		kind = variant;
		int assetId;
		byte initialToken;
		switch (kind) {
		case TYPE_BALL:
			assetId = SPR_MOB_C;
			initialToken = 0;
			break;

		case TYPE_BEAM:
			assetId = SPR_MOB_B;
			initialToken = 0;
			break;

		case TYPE_ARC:
			assetId = SPR_MOB_B;
			initialToken = 0;
			break;

		case TYPE_GLOW:
			assetId = SPR_MOB_Z;
			initialToken = 0;
			break;

		case TYPE_BULLET:
			assetId = SPR_MOB_T;
			initialToken = 0;
			break;

		case TYPE_RING:
			assetId = SPR_MOB_X;
			initialToken = 0;
			break;

		case TYPE_SLASH:
			assetId = SPR_MOB_Y;
			initialToken = 0;
			break;

		case TYPE_SMOKE:
			assetId = SPR_MOB_A;
			initialToken = 0;
			break;

		case TYPE_SHELL:
			assetId = SPR_MOB_X;
			initialToken = 0;
			break;

		case TYPE_CHMELL:
			assetId = SPR_MOB_A;
			initialToken = 0;
			break;

		case TYPE_MUSCLE:
			assetId = SPR_MOB_C;
			initialToken = 0;
			break;

		case TYPE_TRAP:
			assetId = SPR_MOB_D;
			initialToken = 0;
			break;

		case TYPE_SPECIAL:
			assetId = SPR_MOB_X;
			initialToken = 0;
			break;

		case TYPE_INCENSE:
			assetId = SPR_MOB_E;
			initialToken = 0;
			break;

		case TYPE_FIREBALL:
			assetId = SPR_MOB_C;
			initialToken = 0;
			break;

		case TYPE_ARROW:
			assetId = SPR_MOB_X;
			initialToken = 0;
			break;

		case TYPE_FLAME:
			assetId = SPR_MOB_S;
			initialToken = 0;
			break;

		case TYPE_PORTAL_LEFT:
			assetId = SPR_MOB_F;
			initialToken = 0;
			break;

		case TYPE_PORTAL_RIGHT:
			assetId = SPR_MOB_F;
			initialToken = 1;
			break;

		case TYPE_ROUND_PORTAL:
			assetId = SPR_ROUND_PORTAL;
			initialToken = 0;
			break;

		default:
			throw new IllegalArgumentException();
		}
		Image image = SpriteCache.getImage(assetId);
		SpriteSheet sprite = SpriteCache.getSprite(assetId);
		effectPhase = initialToken;
		// SLASH and GLOW build their view from the asset's meta data instead of its image.
		if (kind != TYPE_SLASH && kind != TYPE_GLOW) {
			setView(image, sprite);
		} else {
			setViewSprite(SpriteCache.getMeta(assetId), sprite);
		}
		// SLASH and GLOW begin with lifetime 255. Every other kind enters STATE_HIDDEN and resets
		// to its frame.
		switch (kind) {
		case TYPE_SLASH:
		case TYPE_GLOW:
			resetTimer();
			break;

		default:
			effectPhase = initialToken;
			setState(STATE_HIDDEN);
			resetToFrame();
			break;
		}
	}

	public byte getKind() {
		return kind;
	}

	public static Mob spawnAt(byte actor, byte dir, int x, int y) {
		Mob pj = new Mob(actor);
		pj.setDirection(dir);
		pj.setPosition(x, y);
		return pj;
	}

	public static Mob spawnFollowing(byte actor, byte dir, Character owner) {
		Mob pj = new Mob(actor);
		pj.setDirection(dir);
		pj.owner = owner;
		pj.followTarget();
		return pj;
	}

	/**
	 * BEAM, SPECIAL and ARC follow the owner's position; the other kinds follow its motion point.
	 */
	private void followTarget() {
		if (owner != null) {
			if (kind == TYPE_BEAM || kind == TYPE_SPECIAL || kind == TYPE_ARC) {
				setPosition(owner.getPosX(), owner.getPosY());
			} else {
				setPosition(owner.getMotionX(), owner.getMotionY());
			}
		}
	}

	public void setTimer(int timer) {
		if (timer == 0) {
			throw new IllegalArgumentException();
		}
		// The value is cast through byte, so 300 becomes 44 and 200 becomes -56.
		lifetime = (short) (byte) timer;
	}

	/**
	 * For SLASH and GLOW the cell is the new state, plus 6 when the direction equals STATE_HIDDEN
	 * (1), so state 2 gives cell 8.
	 */
	protected void onStateChanged(byte newState, byte newDirection) {
		switch (kind) {
		case TYPE_CHMELL:
		case TYPE_FLAME:
			view.setIndex(effectPhase);
			setAnimLeft(newDirection);
			break;

		case TYPE_SLASH:
		case TYPE_GLOW:
			int cellIndex = newState;
			if (newDirection == STATE_HIDDEN) {
				cellIndex += 6;
			}
			view.setIndex(cellIndex);
			break;

		case TYPE_INCENSE:
		case TYPE_TRAP:
			view.setIndex(newState);
			setAnimRight(newDirection);
			break;

		case TYPE_SMOKE:
			view.setIndex(effectPhase);
			setAnimRight(newDirection);
			break;

		default:
			view.setIndex(effectPhase);
			break;
		}
	}

	/**
	 * Hidden mobs are skipped. The counter-reset flag is cleared first, and if it is set during
	 * this update, the frame does not advance.
	 */
	public void update() {
		if (getHidden()) {
			return;
		}
		setCounterReset(false);
		switch (kind) {
		case TYPE_SHELL:
			resetToFrame();
			if (view.isLastStep()) {
				setHidden(true);
			}
			break;

		case TYPE_PORTAL_LEFT:
		case TYPE_PORTAL_RIGHT:
			teleportToPortal();
			break;

		case TYPE_SLASH:
		case TYPE_GLOW:
			decayTimer();
			break;

		default:
			followTarget();
			// Each completed cycle uses one lifetime unit, so the default of 1 hides the mob at
			// the end of its first cycle. The return also skips nextStep.
			if (view.isLastStep()) {
				if (lifetime > 0) {
					--lifetime;
				}
				if (lifetime == 0) {
					setHidden(true);
					return;
				}
			}
			break;
		}
		if (!getCounterReset()) {
			view.nextStep();
		}
	}

	public void paint(Graphics g) {
		switch (kind) {
		case TYPE_SLASH:
		case TYPE_GLOW:
			drawTimed(g);
			break;

		default:
			super.paint(g);
			break;
		}
	}

	private void teleportToPortal() {
		resetToFrame();
		tryTeleport(view.createCellFor(0));
		if (view.isLastStep()) {
			setHidden(true);
		}
	}

	/**
	 * Acts only when the player can act and its rect overlaps the portal cell. The player takes
	 * damage and is pushed knockback units opposite to the way it faces. Damage and knockback stay
	 * 0 until their setters are called.
	 */
	private boolean tryTeleport(Rect portal) {
		BaseActor pj = GameManager.getInstance().player;
		if (pj.canAct() && pj.getCurrentRect().intersects(portal)) {
			byte dir = oppositeDirection(pj.getDirection());
			pj.takeDamage(damage);
			pj.moveStep(dir, knockback, GameManager.knockbackSpeed);
			return true;
		}
		return false;
	}

	private void resetTimer() {
		lifetime = 255;
	}

	/**
	 * Starting at 255, lifetime drops by 35 per update: 220, 185 and so on down to 45. The seventh
	 * update gives 10, which is clamped to 20, and it stays at 20 after that.
	 */
	private void decayTimer() {
		lifetime -= 35;
		if (lifetime <= 20) {
			lifetime = 20;
		}
		if (view.isLastStep()) {
			setHidden(true);
		}
	}

	private void drawTimed(Graphics g) {
		if (getHidden()) {
			return;
		}
		// The current lifetime value selects the tile drawn.
		view.applyTile(lifetime);
		super.paint(g);
	}

	public void setDamage(short value) {
		damage = value;
	}

	public void setKnockback(short value) {
		knockback = value;
	}

}
