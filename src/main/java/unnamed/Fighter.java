/*
 * Models one battle participant built from a DataStore animation record: entry 0 gives the sprite
 * id, entry 1 the class, and the rest become stat rows. Combat and item methods change HP (stat 3
 * column 0, capped by stat 2 column 3) and stat 5 (capped by stat 4 column 3). They record the
 * applied changes in lastDamage and lastHeal, which paint uses to draw a floating number and slide
 * the HP bar. startAnimation picks an offset table and advanceAnimation steps it once per tick
 * until the phase returns to 0. save and load write and read stats, skills, equipment and fallen
 * in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Fighter {

	private Fighter() {
	}
	/**
	 * 0 means idle; 1 to 4 select the offset table used by advanceAnimation.
	 */
	private int animPhase;
	/**
	 * Index into the current table; startAnimation resets it.
	 */
	private int animTick;
	/**
	 * Phase 1 reads one x offset per tick.
	 */
	private static byte[] shakeOffsets = new byte[] { 3, -2, 2, -1, 1, 0, 0, 0, 0 };
	/**
	 * Phase 2 reads an x,y pair per tick, so its 14 entries last 7 ticks.
	 */
	private static byte[] flashOffsets = new byte[] { -1, -1, 1, -1, -1, 1, 1, -1, 0, 0, 0, 0, 0, 0 };
	/**
	 * Phase 3 reads one textOffsetY value per tick.
	 */
	private static byte[] slideOffsets = new byte[] {
			 0, -7, -12, -13, -10, 0, -3, -5, -3,  0, 0, 0, 0, 0 };
	/**
	 * Phase 4 reads one textOffsetY value per tick.
	 */
	private static byte[] bounceOffsets = new byte[] {
			 0, -19, -30, -33, -30, -19, 0, -7, -9, -7,  0, -1, -2, -1,  0, 0, 0, 0 };
	/**
	 * Pixel width of a full HP bar; drawHpBar centres the bar on its x argument.
	 */
	private static int barMaxWidth = 40;
	public int fighterId;
	public String spriteName;
	public boolean isEnemy;
	public int classId;
	public int battleId;
	public int unitType;
	/**
	 * Indexed by stat type; each row uses column 0 as base or current value, 1 as equipment
	 * bonus, 2 as percent scale (starts at 100), 3 as effective value, 4 as a flag or extra value.
	 */
	public int[][] stats = new int[19][];
	/**
	 * Per stat type: [0] is the mode (1 adds a flat amount, anything else scales by a percent),
	 * [1] is the amount, [2] is the remaining duration; a buff counts only while [2] > 0.
	 */
	public int[][] buffs = new int[19][3];
	/**
	 * Five slots indexed by item.type - 10, each holding an item id or 0.
	 */
	public short[] equipment = new short[5];
	/**
	 * Enemies get exactly their listed skills; players get 24 slots, so a player's skillIds must
	 * not exceed 24.
	 */
	public short[] skills;
	public short[] drops;
	public String displayName;
	public int posX;
	public int posY;
	public int offsetX;
	public int offsetY;
	public int textOffsetY;
	public int drawLayer;
	public byte nextList;
	public boolean visible = true;
	public boolean fallen;
	public boolean counted = true;
	public boolean ranAway;
	/**
	 * Change applied to HP by the last action: negative for loss, positive for gain, after
	 * clamping.
	 */
	public int lastDamage;
	/**
	 * Change applied to stat 5 by the last item action.
	 */
	public int lastHeal;
	public boolean isDefending = false;
	public int scriptCursor;

	/**
	 * Rows past data.data.length - 2 stay null, so only stat types present in the record may be
	 * read.
	 */
	public Fighter(int id, boolean enemy) {
		Animation data = DataStore.getAnimation(id);
		this.fighterId = data.data[0];
		this.spriteName = "fighter_" + this.fighterId;
		this.isEnemy = enemy;
		this.classId = data.data[1];
		this.unitType = id;
		this.displayName = data.name;
		this.stats = new int[19][];

		int i;
		for (i = 2; i < data.data.length; ++i) {
			int[] row;
			(row = new int[5])[0] = data.data[i];
			row[2] = 100;
			row[3] = data.data[i];
			this.stats[i - 2] = row;
		}

		if (!enemy) {
			// Players get stat 1 column 0 from GameUtil.levelCost of stat 0 column 0.
			this.setStat(1, 0, GameUtil.levelCost(this.getStat(0, 0)), true);
		}

		if (data.skillIds != null) {
			if (enemy) {
				this.skills = new short[data.skillIds.length];
			} else {
				this.skills = new short[24];
			}

			for (i = 0; i < data.skillIds.length; ++i) {
				this.skills[i] = data.skillIds[i];
			}
		} else {
			this.skills = new short[24];
		}

		this.drops = data.drops;
	}

	/**
	 * true zeroes every duration, ending all buffs at once; false counts each active buff down by
	 * one and stops at 0.
	 */
	public final void updateBuffs(boolean clear) {
		for (int i = 0; i < this.buffs.length; ++i) {
			if (clear) {
				this.buffs[i][2] = 0;
			} else if (this.buffs[i][2] > 0) {
				--this.buffs[i][2];
			}
		}
	}

	public final int getStat(int type, int columnIdx) {
		return this.stats[type][columnIdx];
	}

	/**
	 * replace overwrites the cell, otherwise value is added to it.
	 */
	public final void setStat(int type, int columnIdx, int value, boolean replace) {
		if (replace) {
			this.stats[type][columnIdx] = value;
		} else {
			int[] row;
			(row = this.stats[type])[columnIdx] += value;
		}

	}

	/**
	 * The write order must match load exactly; any I/O failure becomes an unchecked
	 * RuntimeException with no message.
	 */
	public final void save(DataOutputStream out) {
		try {
			for (int i = 0; i < this.stats.length; ++i) {
				GameUtil.writeIntArray(out, this.stats[i]);
			}
			GameUtil.writeShortArray(out, this.skills);
			GameUtil.writeShortArray(out, this.equipment);
			out.writeBoolean(this.fallen);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Replaces the arrays with the stream's contents, so row and slot lengths come from the saved
	 * data.
	 */
	public final void load(DataInputStream in) {
		try {
			for (int i = 0; i < this.stats.length; ++i) {
				this.stats[i] = GameUtil.readIntArray(in);
			}
			this.skills = GameUtil.readShortArray(in);
			this.equipment = GameUtil.readShortArray(in);
			this.fallen = in.readBoolean();
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Clears the animation offsets so a leftover shake does not shift the fighter at the new spot.
	 */
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.offsetX = 0;
		this.offsetY = 0;
		this.textOffsetY = 0;
	}

	/**
	 * With column 3 at 50 and an active buff of amount 20, mode 1 gives 70 and any other mode
	 * gives 50 * 120 / 100 = 60.
	 */
	public final int getBuffedStat(int type) {
		int value = this.stats[type][3];
		if (this.buffs[type][2] > 0) {
			if (this.buffs[type][0] == 1) {
				value += this.buffs[type][1];
			} else {
				value = value * (100 + this.buffs[type][1]) / 100;
			}
		}

		return value;
	}

	/**
	 * textOffsetY is not reset here, so phases 3 and 4 leave it at their table's last value.
	 */
	public final void startAnimation(int phase) {
		this.animPhase = phase;
		this.animTick = 0;
		this.offsetX = 0;
		this.offsetY = 0;
	}

	public final void attack(Fighter attacker, int multiplier) {
		int damage;
		// With attacker stat 6 at 30, this fighter's stat 8 at 10 and multiplier 1, (20 * 11 * 1)
		// / 10 = 22 gives -22; a result of 0 or more becomes a small random loss instead.
		if ((damage = -((attacker.getBuffedStat(6) - this.getBuffedStat(8)) * 11 * multiplier / 10)) > -1) {
			damage = -(GameUtil.randomBelow(3) + 1);
		}

		int baseDamage = damage;

		for (int i = 14; i <= 17; ++i) {
			if (attacker.getStat(i, 4) != 0) {
				// Each of stat types 14 to 17 that is flagged on the attacker adds this fighter's
				// percentage of the base damage.
				damage += baseDamage * this.getStat(i, 3) / 100;
			}
		}

		if (this.isDefending) {
			// Keeps 18 percent, truncated toward zero: -22 becomes -3.
			damage = damage * 18 / 100;
		}

		int newHp;
		// lastDamage is the change after GameUtil.clamp against max HP, so it can be smaller in
		// size than damage.
		this.lastDamage = (newHp = GameUtil.clamp(
				damage + this.getStat(3, 0), this.getStat(2, 3)))
				- this.getStat(3, 0);
		this.setStat(3, 0, newHp, true);
		this.lastHeal = 0;
	}

	public final void applyItemEffects(Fighter caster, Item item) {
		int hit;
		short amount;
		int newValue;
		if ((amount = item.params[5]) != 0) {
			// Same-side casters heal, by a flat amount when params[4] is 1 or else by a percent of
			// max HP; opposite sides deal damage.
			if (caster.isEnemy == this.isEnemy) {
				if (item.params[4] == 1) {
					hit = amount;
				} else {
					hit = this.getStat(2, 3) * amount / 100;
				}

				// Item types where (type - 20) % 4 is 2 or 3 also clear fallen.
				if ((item.type - 20) % 4 > 1) {
					this.fallen = false;
				}

				if (this.isDefending) {
					hit = hit * 50 / 100;
				}
			} else {
				if (item.params[4] == 1) {
					hit = -amount;
				} else {
					newValue = caster.getBuffedStat(7);
					// With caster stat 7 at 50, amount 100 and this fighter's stat 9 at 10: 6000 -
					// 1440 = 4560, and 4560 / 100 gives -45; the loss is at least 1.
					hit = -((newValue * amount * 120) / 100 - this.getBuffedStat(9) * 144) / 100;
					if (hit > -1) {
						hit = -1;
					}

					short bonusStat;
					if ((bonusStat = item.params[3]) != 0) {
						// Raises the loss by this fighter's percent in the stat that params[3]
						// names.
						hit += hit * this.getStat(bonusStat, 3) / 100;
					}
				}

				if (this.isDefending) {
					hit = hit * 18 / 100;
				}
			}

			newValue = GameUtil.clamp(hit + this.getStat(3, 0), this.getStat(2, 3));
			this.lastDamage = newValue - this.getStat(3, 0);
			this.setStat(3, 0, newValue, true);
		} else {
			this.lastDamage = 0;
		}

		if ((amount = item.params[7]) != 0) {
			if (item.params[6] == 1) {
				newValue = GameUtil.clamp(this.getStat(5, 0) + amount, this.getStat(4, 3));
			} else {
				int maxMp = this.getStat(4, 3);
				newValue = GameUtil.clamp(this.getStat(5, 0) + maxMp * amount / 100, maxMp);
			}

			this.lastHeal = newValue - this.getStat(5, 0);
			this.setStat(5, 0, newValue, true);
		} else {
			this.lastHeal = 0;
		}

		// Buff data comes in groups of four: stat index followed by the three buff values
		for (int i = 0; item.buffData != null && i < item.buffData.length; i += 4) {
			for (int j = 0; j < 3; ++j) {
				// buffData[i] must be a valid stat type below 19.
				this.buffs[item.buffData[i]][j] = item.buffData[i + j + 1];
			}
		}

		if (this.getStat(10, 4) != 0) {
			// When stat 10 column 4 is non-zero, it is refreshed to the buffed value of stat 10
			// after the new buffs are applied.
			this.setStat(10, 4, this.getBuffedStat(10), true);
		}
	}

	/**
	 * Uses different param slots than applyItemEffects: params[2] and [3] for HP, params[4] and
	 * [5] for stat 5, with mode 1 meaning flat and anything else a percent of the cap; with 200
	 * max HP a 25 percent item adds 50 before clamping.
	 */
	public final void useItem(Item item) {
		if (item.type % 4 > 1) {
			this.fallen = false;
		}

		short amount;
		int newValue;
		if ((amount = item.params[3]) != 0) {
			if (item.params[2] == 1) {
				newValue = GameUtil.clamp(this.getStat(3, 0) + amount, this.getStat(2, 3));
			} else {
				int maxHp = this.getStat(2, 3);
				newValue = GameUtil.clamp(this.getStat(3, 0) + maxHp * amount / 100, maxHp);
			}

			this.lastDamage = newValue - this.getStat(3, 0);
			this.setStat(3, 0, newValue, true);
		} else {
			this.lastDamage = 0;
		}

		if ((amount = item.params[5]) != 0) {
			if (item.params[4] == 1) {
				newValue = GameUtil.clamp(this.getStat(5, 0) + amount, this.getStat(4, 3));
			} else {
				int maxMp = this.getStat(4, 3);
				newValue = GameUtil.clamp(this.getStat(5, 0) + maxMp * amount / 100, maxMp);
			}

			this.lastHeal = newValue - this.getStat(5, 0);
			this.setStat(5, 0, newValue, true);
		} else {
			this.lastHeal = 0;
		}

	}

	public final void setEquipped(Item item, boolean equip) {
		int sign = -1;
		if (equip) {
			// equipment holds slots indexed by item.type - 10; an item already in that slot is
			// removed first, and the recursion ends because removing never recurses.
			if (this.equipment[item.type - 10] > 0) {
				this.setEquipped(DataStore.getItem(this.equipment[item.type - 10]), false);
			}

			sign = 1;
		}

		// item.used counts the fighters wearing the item.
		item.used += sign;
		// The id is added on equip and subtracted on removal, so the slot returns to 0 when its
		// item comes off.
		this.equipment[item.type - 10] += sign * item.id;
		short[] params = item.params;

		// Params from index 3 come in triples: stat index, column, amount
		for (int i = 3; params != null && i < params.length; i += 3) {
			this.setStat(params[i], params[i + 1], params[i + 2] * sign, false);
			// Column 3 is rebuilt as (base + bonus) * scale / 100: base 40, bonus 10 and scale 100
			// give 50.
			this.setStat(params[i], 3, (this.getStat(params[i], 0)
					+ this.getStat(params[i], 1))
					* this.getStat(params[i], 2) / 100, true);
		}

		// Removing gear can lower a cap, so HP and stat 5 are pulled down to it.
		if (this.getStat(3, 0) > this.getStat(2, 3)) {
			this.setStat(3, 0, this.getStat(2, 3), true);
		}

		if (this.getStat(5, 0) > this.getStat(4, 3)) {
			this.setStat(5, 0, this.getStat(4, 3), true);
		}

	}

	/**
	 * Call once per tick; it returns true once the phase is 0, including the tick on which a table
	 * runs out.
	 */
	public final boolean advanceAnimation() {
		switch (this.animPhase) {
		case 1:
			// horizontal shake
			if (this.animTick < shakeOffsets.length) {
				this.offsetX = shakeOffsets[this.animTick];
				this.offsetY = 0;
			} else {
				this.startAnimation(0);
			}
			break;
		case 2:
			// x/y pairs
			if (this.animTick * 2 < flashOffsets.length) {
				this.offsetX = flashOffsets[this.animTick * 2];
				this.offsetY = flashOffsets[this.animTick * 2 + 1];
			} else {
				this.startAnimation(0);
			}
			break;
		case 3:
			if (this.animTick < slideOffsets.length) {
				this.textOffsetY = slideOffsets[this.animTick];
			} else {
				this.startAnimation(0);
			}
			break;
		case 4:
			if (this.animTick < bounceOffsets.length) {
				this.textOffsetY = bounceOffsets[this.animTick];
			} else {
				this.startAnimation(0);
			}
			break;
		default:
			break;
		}

		++this.animTick;
		return this.animPhase == 0;
	}

	/**
	 * Draws a 1-pixel outline, the full-width background, then the filled part over it, all 2
	 * pixels tall.
	 */
	private static void drawHpBar(Graphics g, int filledWidth, int centerX, int topY) {
		g.setColor(3606022);
		g.drawRect(centerX - barMaxWidth / 2 - 1, topY - 1, barMaxWidth + 1, 3);
		g.setColor(10032652);
		g.fillRect(centerX - barMaxWidth / 2, topY, barMaxWidth, 2);
		g.setColor(15255650);
		g.fillRect(centerX - barMaxWidth / 2, topY, filledWidth, 2);
	}

	public final void paint(Graphics g) {
		if (!this.visible) {
			return;
		}

		// The sprite is anchored at bottom centre on posX, posY plus the animation offsets.
		Sprite sprite = DataStore.getResource(this.spriteName);
		int spriteWidth = sprite.getWidth();
		int spriteHeight = sprite.height();
		sprite.draw(g, this.posX + this.offsetX - spriteWidth / 2,
				this.posY + this.offsetY - spriteHeight);

		int maxHp = this.getStat(2, 3);
		int currentHp = this.getStat(3, 0);
		// The bar sits 6 pixels above the sprite's top.
		int barY = this.posY - spriteHeight - 6;

		if ((this.animPhase == 3 || this.animPhase == 4)
				&& this.lastDamage != 0) {
			if (this.animPhase == 4 && this.animTick < 2) {
				Sprite starSprite = DataStore.getResource("spark");
				starSprite.draw(g, this.posX - 20, this.posY - 13);
			}

			Sprite numberSprite = DataStore.getResource(this.lastDamage > 0 ? "addnum" : "subnum");
			GameUtil.drawNumberWithFont(this.lastDamage, 1, numberSprite, g,
					this.posX, this.posY + this.textOffsetY - 12);

			// The bar moves towards the new value over the first ten ticks
			int filledWidth = currentHp * barMaxWidth / maxHp;
			if (this.animTick < 10) {
				if (this.lastDamage > 0) {
					// Gains grow linearly from the old value: with 100 HP after a +40 gain and 200
					// max, width goes 12 at tick 0, 16 at tick 5 and 20 from tick 10.
					filledWidth = (currentHp - this.lastDamage * (10 - this.animTick) / 10) * barMaxWidth / maxHp;
				} else {
					// Losses shrink fast, then slowly: with 60 HP after a -40 loss and 200 max,
					// width is 20 at tick 0, 16 at tick 1 and 14 at tick 3, and 12 from tick 10.
					filledWidth = (currentHp - this.lastDamage / (this.animTick + 1)) * barMaxWidth / maxHp;
				}
			}

			// A living fighter always shows at least one pixel.
			if (filledWidth < 1 && currentHp != 0) {
				filledWidth = 1;
			}

			drawHpBar(g, filledWidth, this.posX, barY);
		} else {
			int filledWidth;
			// Outside phases 3 and 4 the bar shows HP minus lastDamage, which is the value before
			// the last change while lastDamage is still set.
			if ((filledWidth = (currentHp - this.lastDamage) * barMaxWidth / maxHp) < 1 && currentHp != 0) {
				filledWidth = 1;
			}

			drawHpBar(g, filledWidth, this.posX, barY);
		}
	}
}
