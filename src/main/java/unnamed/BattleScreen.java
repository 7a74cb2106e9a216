/*
 * Runs a turn-based battle on a 176 by 220 screen. onToggle sets up or tears down a battle from
 * the fighters given to addFighter, update advances it one step per call, and render draws the
 * scene. While nothing is pending, update recounts both sides and gives the turn to the fighter
 * with the highest getStat(10, 4) counter. Party fighters choose through the nested menu in
 * handleInput and enemies through takeTurn, and both paths end in startAction, which fills
 * selectedTargets and hitTypes and sets phase 1, 2 or 3. Each phase plays its effect parts,
 * applies the result, passes through phase 4 to report changes, and returns to phase 0. When a
 * side's count reaches zero, finishBattle grants rewards or records the loss and pushes stage
 * scripts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Turn-based battle scene. The isEnemy fighters are counted in enemyCount and the others in
 * partyCount. The battle runs while both counts are above zero.
 */
public final class BattleScreen extends GameScene {
	/**
	 * Screen effect requested by effect parts: 1 and 2 shake, 3 to 7 flash a colour, 8 toggles
	 * flashing, and 0 means none. render puts it back to 0 when the effect ends.
	 */
	private int screenMode;
	/**
	 * Number of render calls since screenMode was last set; the shake tables are read at this
	 * index.
	 */
	private int frameTick;
	/**
	 * Item types handed to DataStore.collectActiveItems when the third top-level command fills
	 * itemList.
	 */
	private static final short[] usableItemTypes = { 0, 1, 2, 3, 4, 5 };
	public String bgName;
	/**
	 * Messages shown one per update call through showMessage, only while no banner lines are
	 * pending. If it is nonempty at setup, onToggle starts 4.mid instead of 1.mid.
	 */
	public Record dialogLines = new Record(20);
	/**
	 * Messages shown one per update call once a side is out, before finishBattle runs.
	 */
	public Record postBattleLines = new Record(20);
	/**
	 * Fighters of both sides in the order they were added; each fighter's battleId is its index
	 * here.
	 */
	private Record fighters = new Record(10);
	/**
	 * Also forced to 0 by a successful run, which makes the next turn selection end the battle.
	 */
	private int partyCount;
	private int enemyCount;
	/**
	 * Labels of the top-level commands, which form menu list 0.
	 */
	private Vector actionNames = new Vector();
	private Vector skillList = new Vector();
	private Vector itemList = new Vector();
	private Vector targetList = new Vector();
	/**
	 * Menu over the four lists. Its level field is the current depth, and getListAt tells which of
	 * the four lists is shown at a given depth.
	 */
	private NestedListView menu;
	/**
	 * Height of the top status panel. The background is drawn below it, and it divides the screen
	 * for shakes and flashes.
	 */
	private int bgHeight;
	/**
	 * x,y pairs for enemy placement, grouped by enemy count and indexed as onToggle computes.
	 */
	private short[] slotPositions;
	/**
	 * Fighter whose command is awaited. setPhase clears it, so it stays non-null only while a
	 * party fighter is at the menu. Null together with phase 0 makes update pick the next actor.
	 */
	private Fighter actingFighter;
	/**
	 * Fighter whose turn is running. It persists through the effect phases, acts as attacker or
	 * caster in applyAttack and applySkill, and is boxed in the status panel.
	 */
	private Fighter activeFighter;
	private boolean fled;
	/**
	 * Set once finishBattle has run. After that, every update call with no banner lines lowers
	 * game.blackoutDepth.
	 */
	private boolean battleEnded;
	/**
	 * 0 waits for a command, 1 attack, 2 skill, 3 item, and 4 means the effect is applied and the
	 * code waits for target animations.
	 */
	private int phase;
	/**
	 * Item id of the skill or item being used in phases 2 and 3.
	 */
	private int actionId;
	/**
	 * Queue of short messages. Each takes the bottom banner for 10 update calls.
	 */
	private Record floatingTexts;
	/**
	 * Boxed messages, four shown at a time. While any remain, update does not advance the battle.
	 */
	private Record bannerLines;
	private String banner;
	/**
	 * Targets gathered by startAction. The first one also decides the effect and anchors effect
	 * frames.
	 */
	private Vector selectedTargets;
	/**
	 * Hit kind per selected target: 0 dodged, 1 normal, and 2 or 3 critical depending on the
	 * attacker's side. Sized for four targets.
	 */
	private int[] hitTypes;
	private String previousBgm;
	// Last chosen menu index per party member and list.
	private int[][] commandTable;
	// Screen shake offsets, stored as x,y pairs per frame.
	private static byte[] dashOffsets = { -3, 2, 2, -2, -2, 0, 2, 1, -1, -1, 1, 1, 0, 0 };
	/**
	 * x,y pairs for shaking the background in screenMode 2, five frames in all.
	 */
	private static byte[] recoilOffsets = { -2, -2, 2, -2, -2, 2, 2, -2, 0, 0 };
	/**
	 * Current effect part from DataStore.getPartData, in records of five bytes: effect id, frame,
	 * x, y and draw layer, as render reads them.
	 */
	private byte[] effectFrames;
	/**
	 * From getFrameType. 0 places effect frames relative to the first target; any other value
	 * places them relative to the screen.
	 */
	private int effectSide;
	/**
	 * From getFrameStart. 0 lifts target-relative frames by half the target sprite's height and
	 * centres screen-relative ones in the battle area. Other values use the target's position or
	 * the fixed point 88,173.
	 */
	private int effectAnchor;
	private int bannerTimer;
	/**
	 * Counts update calls and is reset by setPhase. Its low bits animate the banner flag and the
	 * target cursor.
	 */
	private int animCounter;
	/**
	 * Index of the next effect part to play. It goes back to 0 whenever the phase has no effect.
	 */
	private int skillStep;
	/**
	 * True while the opening track from onToggle plays. Once dialogLines is empty, update starts
	 * 1.mid and clears it.
	 */
	private boolean battleMusicOn;
	/**
	 * Flipped by screenMode 8. While true, render skips the background.
	 */
	private boolean flashing;
	/**
	 * 0 uses the menu. Key 6 toggles 1, in which the actor attacks the first available enemy. Key
	 * 8 toggles 2, in which the actor tries to run when fightType is 1.
	 */
	private int commandMode;

	/**
	 * Each layouts row configures the matching list in lists: action names, skills, items,
	 * targets. The menu list id used throughout is this array index.
	 */
	public BattleScreen(GameEngine game) {
		super(game);
		Vector[] lists =
				new Vector[] { this.actionNames, this.skillList, this.itemList, this.targetList };
		short[][] layouts = new short[][] { { 34, 4, 0, 1, 1, 4, 144 },
				{ 127, 4, 0, 1, 0, 45, 144 }, { 127, 4, 0, 1, 0, 45, 144 },
				{ 127, 4, 0, 1, 0, 45, 144 } };
		this.menu = new NestedListView(lists, layouts);
		this.bgHeight = 75;
		this.slotPositions = new short[] { 88, 172, 114, 184, 55, 176, 125, 185, 44, 178, 88, 159 };
		this.floatingTexts = new Record(30);
		this.bannerLines = new Record(20);
		this.selectedTargets = new Vector(4);
		this.hitTypes = new int[4];
		// The int array gives the list each command opens: entry 0 opens list 3, entry 1 list 1,
		// entry 2 list 2, and entry 3 opens none. These match the handleInput cases that fill
		// targetList, skillList and itemList or try to run.
		GameUtil.fillList(this.actionNames, new String[] { "\u653b\u51fb", "\u9b54\u6cd5",
				"\u7269\u54c1", "\u9003\u8dd1" }, null, new int[] { 3, 1, 2, -1 });
		this.menu.padding = 2;
	}

	/**
	 * With toggle true, loads enemy sprites and the background, places enemies, resets per-battle
	 * state and starts music. With false, frees those resources, clears fighters and counts, and
	 * restores the earlier track. Fighters must be added first, because placement reads them;
	 * music choice reads fightType and dialogLines.
	 */
	public final void onToggle(boolean toggle) {
		if (toggle) {
			// Remembered so that the false call can resume it.
			this.previousBgm = MusicPlayer.getInstance().currentTrack;
			MusicPlayer.getInstance().stop();
		}
		for (int n = 0; n < this.fighters.size; ++n) {
			Fighter enemy;
			if ((enemy = (Fighter) this.fighters.get(n)).isEnemy)
				if (toggle)
					DataStore.loadResource("/fighter.bin", enemy.spriteName);
				else
					DataStore.removeResource(enemy.spriteName);
			System.gc();
		}
		if (toggle) {
			DataStore.loadResource("/effect.bin", this.bgName);
		} else {
			DataStore.removeResource(this.bgName);
			System.gc();
		}
		System.gc();
		if (toggle) {
			// Raised once per battle. update lowers it after finishBattle once the banners are
			// gone.
			++this.game.blackoutDepth;
			// Menu memory starts fresh each battle, with one row per active player and one column
			// per list.
			this.commandTable = new int[4][4];
			this.setPhase(0, 0);
			this.floatingTexts.clear();
			this.bannerLines.clear();
			int slot = 0;
			for (int idx = 0; idx < this.fighters.size; ++idx) {
				Fighter enemy;
				if ((enemy = (Fighter) this.fighters.get(idx)).isEnemy) {
					// Start index of this group's pairs in slotPositions is enemyCount² -
					// enemyCount, plus 2 per slot. For example, with 3 fighters, slots 0, 1 and 2
					// use indices 6, 8 and 10. With more than 3 isEnemy fighters the index runs
					// past the 12-entry table.
					int position = (this.enemyCount * this.enemyCount) - this.enemyCount + (2 * slot);
					enemy.drawLayer = slot++;
					enemy.setPosition(this.slotPositions[position], this.slotPositions[position + 1]);
					this.bannerLines.add(new StringBuffer(String.valueOf(enemy.displayName))
							.append("\u51fa\u73b0\u4e86").toString());
				}
				// Every fighter, party members included, starts with its turn counter at
				// getBuffedStat(10). The first turn therefore goes to the highest such value.
				enemy.updateBuffs(true);
				enemy.setStat(10, 4, enemy.getBuffedStat(10), true);
			}
			this.bannerLines.add("\u8fdb\u5165\u6218\u6597");
			this.flashing = false;
			// Draws the status panel through GameUtil.screenGraphics[0]; render copies
			// GameUtil.screenBuffers[0] into the top bgHeight rows.
			this.drawStatusPanel();
			this.commandMode = 0;
		} else {
			// Everything is cleared, so the next battle is built again from addFighter calls.
			this.dialogLines.clear();
			this.postBattleLines.clear();
			this.fighters.clear();
			this.enemyCount = 0;
			this.partyCount = 0;
			this.fled = false;
			this.battleEnded = false;
		}
		System.gc();
		if (toggle) {
			// fightType 1 also gates running, both for party members in handleInput and for
			// enemies in takeTurn.
			if (this.game.fightType == 1) {
				MusicPlayer.getInstance().play("2.mid", -1);
				this.battleMusicOn = false;
			} else if (this.dialogLines.size > 0) {
				MusicPlayer.getInstance().play("4.mid", -1);
				this.battleMusicOn = true;
			} else {
				MusicPlayer.getInstance().play("1.mid", -1);
				this.battleMusicOn = true;
			}
		} else if (this.previousBgm != null) {
			MusicPlayer.getInstance().play(this.previousBgm, -1);
		} else {
			MusicPlayer.getInstance().stop();
		}
	}

	/**
	 * Clears actingFighter and animCounter as well, so every phase change also ends a pending menu
	 * command.
	 */
	private void setPhase(final int phase, final int actionId) {
		this.phase = phase;
		this.actionId = actionId;
		this.actingFighter = null;
		this.animCounter = 0;
	}

	/**
	 * Restarts frameTick so the shake tables begin at their first pair.
	 */
	private void setScreenMode(final int screenMode) {
		this.screenMode = screenMode;
		this.frameTick = 0;
	}

	public final void addFighter(final Fighter fighter) {
		// battleId is the fighter's index in fighters. startAction and pickRandomId compare
		// against it. Fighters added after onToggle(true) are not placed and their sprites are not
		// loaded.
		fighter.battleId = this.fighters.size;
		if (fighter.isEnemy) {
			++this.enemyCount;
		} else {
			++this.partyCount;
		}
		// counted marks the fighter as included in enemyCount or partyCount. update relies on it to
		// adjust those counts exactly once.
		fighter.counted = true;
		fighter.ranAway = false;
		this.fighters.add(fighter);
	}

	/**
	 * Collects fighters of one side whose fallen flag equals fallen, skipping any with ranAway
	 * set. Their nextList is reset for the menu.
	 */
	private void collectTargets(final Vector vector, final boolean isEnemy, final boolean fallen) {
		vector.removeAllElements();
		for (int i = 0; i < this.fighters.size; ++i) {
			final Fighter fighter;
			if ((fighter = (Fighter) this.fighters.get(i)).isEnemy == isEnemy && fighter.fallen == fallen
					&& !fighter.ranAway) {
				// A nextList of 0 makes handleInput return the menu to list 0 once this target is
				// chosen.
				fighter.nextList = 0;
				vector.addElement(fighter);
			}
		}
	}

	/**
	 * Returns the id of a uniformly chosen fighter on the given side that has neither fallen nor
	 * ranAway set. The matching count must equal the number of such fighters, or the loop runs
	 * out and throws.
	 */
	private int pickRandomId(final boolean isEnemy) {
		// For example, with enemyCount 3, n is 0 to 2, and the loop returns the (n+1)th enemy in
		// fighters order that has neither fallen nor run away.
		int n = GameUtil.randomBelow(isEnemy ? this.enemyCount : this.partyCount);
		for (int i = 0; i < this.fighters.size; ++i) {
			final Fighter fighter;
			if ((fighter = (Fighter) this.fighters.get(i)).isEnemy == isEnemy && !fighter.ranAway
					&& !fighter.fallen) {
				if (n == 0) {
					return fighter.battleId;
				}
				--n;
			}
		}
		throw new RuntimeException();
	}

	/**
	 * Returns the battleId of the earliest fighter on the given side that has neither fallen nor
	 * run away, and throws if there is none. The commandMode 1 shortcut uses it to pick its
	 * target.
	 */
	private int firstAvailableId(final boolean isEnemy) {
		for (int i = 0; i < this.fighters.size; ++i) {
			final Fighter fighter;
			if ((fighter = (Fighter) this.fighters.get(i)).isEnemy == isEnemy && !fighter.ranAway
					&& !fighter.fallen) {
				return fighter.battleId;
			}
		}
		throw new RuntimeException();
	}

	/**
	 * The two script pushes are independent, so a lost battle at a nonzero fightStage pushes
	 * neither. Note that a run-away sets partyCount to 0, so every branch below must test fled
	 * first.
	 */
	private void finishBattle() {
		if (this.fled || this.partyCount > 0 || this.game.fightStage == 0) {
			this.game.pushScript(
					new String[] { "stage", String.valueOf(4), "0" }, true);
		}
		if (!this.fled && this.partyCount == 0) {
			this.game.pushScript(
					new String[] { "stage", String.valueOf(0), String.valueOf(2) }, true);
		}
		if (this.fled) {
			this.game.battleResult = 0;
			this.bannerLines.add("\u9003\u79bb\u6218\u6597");
		} else if (this.partyCount > 0) {
			this.game.battleResult = 1;
			this.bannerLines.add("\u654c\u4eba\u5168\u706d\uff0c\u6218\u6597\u80dc\u5229");
			MusicPlayer.getInstance().play("3.mid", 1);
			int exp = 0;
			int coins = 0;
			final IntList list = new IntList(20);
			// Experience, coins and drops are summed over every enemy that did not run away,
			// whether fallen or not.
			for (int i = 0; i < this.fighters.size; ++i) {
				final Fighter fighter;
				if ((fighter = (Fighter) this.fighters.get(i)).isEnemy && !fighter.ranAway) {
					exp += fighter.getStat(1, 0);
					coins += fighter.getStat(18, 0);
					for (int j = 0; fighter.drops != null && j < fighter.drops.length; j += 2) {
						// drops holds (item id, drop chance percent) pairs. Each drop is rolled
						// separately.
						if (GameUtil.randomBelow(100) < fighter.drops[j + 1]) {
							list.add(fighter.drops[j]);
						}
					}
				}
			}
			this.bannerLines.add(new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c").append(exp)
					.append("\u70b9").toString());
			for (int k = 0; k < this.fighters.size; ++k) {
				Fighter fighter2;
				if (!(fighter2 = (Fighter) this.fighters.get(k)).isEnemy) {
					// Only fighters whose stat 0, which is read below as the level, is under 35
					// receive experience.
					if (fighter2.getStat(0, 0) < 35) {
						fighter2.setStat(1, 4, exp, false);
					}
					// At most one level is gained per battle, and the surplus is reduced modulo
					// the old cost. For example, 130 against a cost of 100 leaves 30, and 250
					// against 100 leaves 50.
					if (fighter2.getStat(1, 4) >= fighter2.getStat(1, 0)) {
						fighter2.setStat(0, 0, 1, false);
						fighter2.setStat(1, 4, fighter2.getStat(1, 4) % fighter2.getStat(1, 0),
								true);
						fighter2.setStat(1, 0, GameUtil.levelCost(fighter2.getStat(0, 0)), true);
						final int level = fighter2.getStat(0, 0);
						final int hp = fighter2.getStat(2, 0);
						// Integer growth. For example, hp 100 at new level 2 gives 100 + 300/60 +
						// 1 = 106. The mp line with 28 turns mp 50 at level 2 into 50 + 150/56 + 1
						// = 53.
						fighter2.setStat(2, 0, hp + hp * (level + 1) / (level * 30) + 1, true);
						final int mp = fighter2.getStat(4, 0);
						fighter2.setStat(4, 0, mp + mp * (level + 1) / (level * 28) + 1, true);
						// Stats 6, 7, 8 and 10 grow by 3 percent and stat 9 by 2 percent, each
						// plus a small constant, all with integer division.
						fighter2.setStat(6, 0, fighter2.getStat(6, 0) * 103 / 100 + 2, true);
						fighter2.setStat(7, 0, fighter2.getStat(7, 0) * 103 / 100 + 1, true);
						fighter2.setStat(8, 0, fighter2.getStat(8, 0) * 103 / 100 + 1, true);
						fighter2.setStat(9, 0, fighter2.getStat(9, 0) * 102 / 100 + 1, true);
						fighter2.setStat(10, 0, fighter2.getStat(10, 0) * 103 / 100 + 1, true);
						// For every stat row from index 2 on, column 3 is rebuilt as (column 0 +
						// column 1) times column 2 percent.
						for (int l = 2; l < fighter2.stats.length; ++l) {
							int[] array;
							(array = fighter2.stats[l])[3] =
									(array[0] + array[1]) * array[2] / 100;
						}
						// Stats 3 and 5 are refilled from the rebuilt column 3 of stats 2 and 4. A
						// fighter that levels up is revived even if it had fallen.
						fighter2.setStat(3, 0, fighter2.getStat(2, 3), true);
						fighter2.setStat(5, 0, fighter2.getStat(4, 3), true);
						fighter2.fallen = false;
						this.bannerLines.add(new StringBuffer(String.valueOf(fighter2.displayName))
								.append("(\u7b49\u7ea7\u63d0\u5347").toString());
						// tierTable rows hold (level, item id) pairs. Each pair whose level equals
						// the new level is equipped and announced.
						short[] array2 = GameConstants.tierTable[fighter2.unitType];
						final int newLevel = fighter2.getStat(0, 0);
						for (int n2 = 0; n2 < array2.length; n2 += 2) {
							if (array2[n2] == newLevel) {
								Item item =
										DataStore.getItem(array2[n2 + 1]);
								this.game.setEquipped(fighter2.unitType, true, item.id);
								this.bannerLines.add(
										new StringBuffer("\u4e60\u5f97(").append(item.name).toString());
							}
						}
					}
				}
			}
			this.game.money += coins;
			this.bannerLines.add(new StringBuffer("\u83b7\u5f97\u94f6\u5e01").append(coins)
					.append("\u679a").toString());
			for (int n3 = 0; n3 < list.size; ++n3) {
				Item item2 = DataStore.getItem(list.get(n3));
				this.bannerLines.add(new StringBuffer("\u83b7\u5f97(").append(item2.name).toString());
				// An item whose count is already above 8 is not added; a banner line reports it
				// instead.
				if (item2.count > 8) {
					this.bannerLines.add("\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650");
				} else {
					DataStore.adjustItemCount(item2.id, 1);
				}
			}
			this.drawStatusPanel();
		} else {
			this.game.battleResult = 0;
			this.bannerLines.add("\u6211\u65b9\u5168\u706d\uff0c\u6218\u6597\u5931\u8d25");
		}
	}

	/**
	 * Position of the fighter in game.activePlayers, which is the row used in commandTable;
	 * returns -1 if the fighter is absent.
	 */
	private int indexOfFighter(final Fighter fighter) {
		for (int i = 0; i < this.game.activePlayers.size(); ++i) {
			if (this.game.activePlayers.elementAt(i) == fighter) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Acts only when the text overlay is dismissed. In commandMode 0 it feeds the menu. A result
	 * of 2 confirms the choice at the current depth: the next list is filled, or at the target
	 * list startAction is called. In the other modes it runs a shortcut action.
	 */
	private void handleInput() {
		if (this.game.textOverlay.isDismissed()) {
			if (this.commandMode == 0) {
				final int result = this.menu.handleInput();
				final int depth = this.menu.level;
				final int listId = this.menu.getListAt(depth);
				final int index = this.menu.getIndexAt(depth);
				final Object selected = this.menu.getSelected(depth);
				final Fighter actor = this.actingFighter;
				switch (listId) {
					case 0:
						if (result == 2) {
							switch (index) {
								case 0:
									this.collectTargets(this.targetList, true, false);
									break;
								case 1:
									if (this.actingFighter.skills.length < 1) {
										this.menu.delta = 1;
										break;
									}
									DataStore.markItems(this.actingFighter.skills, this.skillList, 3);
									// Skills whose cost params[2] exceeds the fighter's current
									// stat 5 are removed. The i-- makes the scan recheck the
									// element that shifted into the freed slot.
									for (int i = 0; i < this.skillList.size(); i++) {
										if (DataStore.getItem(((ItemRef) this.skillList.elementAt(i)).id).params[2]
												> this.actingFighter.getStat(5, 0)) {
											this.skillList.removeElementAt(i--);
										}
									}
									break;
								case 2:
									DataStore.collectActiveItems(usableItemTypes, this.itemList, 3);
									break;
								case 3:
									// Running succeeds with getBuffedStat(13) percent chance.
									// Clearing actingFighter ends the command either way, so the
									// next update either picks a new actor or, after a success,
									// ends the battle.
									if (this.game.fightType == 1) {
										if (GameUtil.randomBelow(100) < this.actingFighter.getBuffedStat(13)) {
											this.fled = true;
											this.partyCount = 0;
										} else {
											this.floatingTexts.add("\u9003\u8dd1\u5931\u8d25");
										}
										this.actingFighter = null;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 1:
					case 2:
						if (result == 2) {
							final Item item = (Item) selected;
							// Skill types are offset by 20 so that both lists share one kind code.
							// Kind above 3 lists enemies, otherwise party members. Kind 2 or 3
							// lists fallen fighters. Odd item types expand the list so the whole
							// side is targeted.
							final int kind = listId == 1 ? item.type - 20 : item.type;
							this.collectTargets(this.targetList, kind > 3, kind == 2 || kind == 3);
							this.menu.setExpanded(this.menu.level + 1, item.type % 2 > 0);
						}
						break;
					case 3:
						if (result == 2) {
							final int firstIndex;
							// The top-level index decides the action. 0 is a plain attack on the
							// selected fighter; 1 (skill) and 2 (item) become action codes 2 and 3
							// through firstIndex + 1.
							if ((firstIndex = this.menu.getIndexAt(0)) == 0) {
								this.startAction(1, ((Fighter) selected).battleId, false, 0);
							}
							if (firstIndex > 0) {
								// The chosen skill or item is the selection one depth above the
								// target list.
								final Item item = (Item) this.menu.getSelected(depth - 1);
								final int kind = firstIndex == 1 ? item.type - 20 : item.type;
								int targetId = ((Fighter) selected).battleId;
								// For example, a skill of type 25 has kind 5, which is odd and
								// above 3, so targetId -2 hits every fighter on the actor's
								// opposite side.
								if (kind % 2 == 1) {
									targetId = kind > 3 ? -2 : -1;
								}
								this.startAction(firstIndex + 1, targetId, kind == 2 || kind == 3, item.id);
							}
						}
						break;
					default:
						break;
				}
				// commandTable keeps the last index per actor and list. Choosing the same entry
				// again restores the remembered position in the next list; choosing a different
				// entry stores it and starts the next list at 0.
				if (result != 0) {
					final int actorIndex = this.indexOfFighter(actor);
					if (result == 2) {
						byte nextList;
						if ((nextList = selected instanceof Item ? ((Item) selected).nextList
								: ((Fighter) selected).nextList) < 0) {
							nextList = 0;
						}
						if (this.commandTable[actorIndex][listId] != index) {
							this.commandTable[actorIndex][listId] = index;
							this.menu.setIndex(nextList, 0);
						} else {
							this.menu.setIndex(nextList, this.commandTable[actorIndex][nextList]);
						}
					}
					if (result == 3) {
						this.commandTable[actorIndex][listId] = index;
						return;
					}
				}
			} else {
				// The shortcut attack acts at once without any menu.
				if (this.commandMode == 1) {
					this.startAction(1, this.firstAvailableId(true), false, 0);
					return;
				}
				// In commandMode 2 when fightType is not 1, nothing happens and the fighter keeps
				// waiting.
				if (this.game.fightType == 1) {
					if (GameUtil.randomBelow(100) < this.actingFighter.getBuffedStat(13)) {
						this.fled = true;
						this.partyCount = 0;
					} else {
						this.floatingTexts.add("\u9003\u8dd1\u5931\u8d25");
					}
					this.actingFighter = null;
				}
			}
		}
	}

	/**
	 * In fightType 1 the enemy may run with getBuffedStat(13) percent chance instead of acting.
	 * ranAway removes it from enemyCount at the next recount, and with actingFighter still null
	 * the next turn is picked.
	 */
	private void takeTurn(final Fighter enemyActor) {
		if (this.game.fightType == 1 && GameUtil.randomBelow(100) < enemyActor.getBuffedStat(13)) {
			enemyActor.ranAway = true;
			this.floatingTexts.add(new StringBuffer(String.valueOf(enemyActor.displayName))
					.append("\u9003\u8d70\u4e86").toString());
		} else {
			int entry;
			// skills is the enemy's action script, read at scriptCursor. A negative entry -n picks
			// one of the next n entries at random and skips the group. For example, with {-2, 0,
			// 31, 40} and cursor 0, entry 0 or 31 is used and the next turn starts at index 3.
			if ((entry = enemyActor.skills[enemyActor.scriptCursor]) < 0) {
				int jumpIndex = enemyActor.scriptCursor + GameUtil.randomBelow(-entry) + 1;
				enemyActor.scriptCursor += -entry;
				entry = enemyActor.skills[jumpIndex];
			}
			// Entry 0 means a plain attack; any other entry is an item id used as a skill.
			int action = 2;
			if (entry == 0) {
				action = 1;
			}
			// Plain attacks target a random party member.
			int targetId = this.pickRandomId(false);
			if (action == 2) {
				final Item item;
				// A skill the actor cannot pay for with its MP (stat 5) falls back to a plain attack
				// against a random target.
				if ((item = DataStore.getItem(entry)).params[2] <= enemyActor.getStat(5, 0)) {
					// Types 22 and up aim at the party: even types hit one random member, odd
					// types hit the whole party through -2. Lower types aim at the enemy's own
					// side: even types hit one random enemy, odd types hit all of them through -1.
					targetId = ((item.type >= 22)
							? ((item.type % 2 == 0) ? this.pickRandomId(false) : -2)
							: ((item.type % 2 == 0) ? this.pickRandomId(true) : -1));
				} else {
					action = 1;
				}
			}
			// Adds one and wraps to 0 after the last script entry.
			enemyActor.scriptCursor = ++enemyActor.scriptCursor % enemyActor.skills.length;
			this.actingFighter = enemyActor;
			this.startAction(action, targetId, false, entry);
		}
	}

	/**
	 * Announces the action, gathers targets into selectedTargets, rolls hit kinds and enters the
	 * phase numbered by action. targetId -1 takes every fighter on the actor's side, -2 every
	 * fighter on the other side, and any other value the fighter with that battleId. A fighter
	 * counts only if its fallen flag equals fallen and it has not run away.
	 */
	private void startAction(final int action, final int targetId, final boolean fallen, final int itemId) {
		int i = 0;
		this.selectedTargets.removeAllElements();
		Item item = DataStore.getItem(itemId);
		switch (action) {
			case 1:
				this.floatingTexts.add(new StringBuffer(String.valueOf(this.actingFighter.displayName))
						.append("\u653b\u51fb").toString());
				break;
			case 2:
				this.floatingTexts.add(new StringBuffer(String.valueOf(this.actingFighter.displayName))
						.append("\u65bd\u5c55").append(item.name).toString());
				break;
			case 3:
				this.floatingTexts
						.add(new StringBuffer(String.valueOf(this.actingFighter.displayName))
								.append("\u4f7f\u7528").append(item.name).toString());
				break;
			default:
				break;
		}
		while (i < this.fighters.size) {
			final Fighter fighter = (Fighter) this.fighters.get(i++);
			if (((targetId == -1 && this.actingFighter.isEnemy == fighter.isEnemy)
					|| (targetId == -2 && this.actingFighter.isEnemy != fighter.isEnemy)
					|| targetId == fighter.battleId) && fighter.fallen == fallen && !fighter.ranAway) {
				this.selectedTargets.addElement(fighter);
				final int slot = this.selectedTargets.size() - 1;
				if (action == 1) {
					// A dodge, with getBuffedStat(12) percent chance on the target, cancels the
					// whole attack. setPhase(0, 0) returns to turn selection with no effect
					// played.
					if (GameUtil.randomBelow(100) < fighter.getBuffedStat(12)) {
						this.hitTypes[slot] = 0;
						this.floatingTexts.add(new StringBuffer(String.valueOf(fighter.displayName))
								.append("\u8eb2\u8fc7\u653b\u51fb").toString());
						this.setPhase(0, 0);
						return;
					}
					// Critical chance is the attacker's getBuffedStat(11) percent. The hit kind
					// records which side struck.
					if (GameUtil.randomBelow(100) < this.actingFighter.getBuffedStat(11)) {
						this.hitTypes[slot] = this.actingFighter.isEnemy ? 2 : 3;
						this.floatingTexts.add("\u81f4\u547d\u4e00\u51fb");
					} else {
						this.hitTypes[slot] = 1;
					}
				} else {
					this.hitTypes[slot] = 1;
				}
			}
		}
		// setPhase also clears actingFighter, so update stops reading menu input and starts
		// playing the effect.
		this.setPhase(action, itemId);
	}

	/**
	 * Advances the battle by one step and returns at the first stage still pending, in this order:
	 * shortcut keys, floating text timer, text overlay, dialog, banner lines, end-of-battle wait,
	 * turn selection, and finally effect playback for the current phase.
	 */
	public final void update() {
		++this.animCounter;
		// Shortcut modes change only while no dialog or banner text is queued. Pressing the same
		// key again returns to the menu.
		if (this.bannerLines.size == 0 && this.dialogLines.size == 0) {
			if (KeyInput.isPressed(6)) {
				KeyInput.consume();
				this.commandMode = (this.commandMode == 0) ? 1 : 0;
			}
			if (KeyInput.isPressed(8)) {
				KeyInput.consume();
				this.commandMode = (this.commandMode == 0) ? 2 : 0;
			}
		}
		// Each floating text holds the bottom banner for 10 calls, and nothing else advances
		// during that time.
		if (this.floatingTexts.size > 0 && this.bannerTimer == 0) {
			this.bannerTimer = 10;
			this.banner = (String) this.floatingTexts.removeFirst();
			this.drawStatusPanel();
		}
		if (this.bannerTimer > 0) {
			--this.bannerTimer;
			if (this.bannerTimer == 0) {
				this.banner = null;
			}
			return;
		}
		if (!this.game.textOverlay.isDismissed()) {
			return;
		}
		if (this.bannerLines.size == 0 && this.dialogLines.size > 0) {
			this.game.showMessage(-1, (String) this.dialogLines.removeFirst(), null, false);
			return;
		}
		if (this.battleMusicOn && this.dialogLines.size == 0) {
			this.battleMusicOn = false;
			MusicPlayer.getInstance().play("1.mid", -1);
		}
		if (this.bannerLines.size > 0) {
			// Key 4 drops the four lines currently on screen, matching the four that render shows.
			if (KeyInput.isPressed(4)) {
				KeyInput.consume();
				for (int i = 0; i < 4 && this.bannerLines.size > 0; ++i) {
					this.bannerLines.removeFirst();
				}
			}
			return;
		}
		if (this.battleEnded && this.bannerLines.size == 0) {
			--this.game.blackoutDepth;
			return;
		}
		if (this.actingFighter == null && this.phase == 0) {
			// Fighters that just fell or fled are taken out of their side's count. Fighters
			// revived to a normal state are put back, with counted keeping each change single.
			for (int j = 0; j < this.fighters.size; ++j) {
				final Fighter fighter5;
				if ((fighter5 =
						(Fighter) this.fighters.get(j)).counted
						&& (fighter5.fallen || fighter5.ranAway)) {
					fighter5.counted = false;
					if (fighter5.isEnemy) {
						fighter5.visible = false;
						--this.enemyCount;
					} else {
						--this.partyCount;
					}
				}
				if (!fighter5.fallen && !fighter5.counted && !fighter5.ranAway) {
					fighter5.counted = true;
					if (fighter5.isEnemy) {
						fighter5.visible = true;
						++this.enemyCount;
					} else {
						++this.partyCount;
					}
				}
			}
			// The acting fighter is the one with the largest getStat(10, 4) among those not fallen
			// and not run away; ties keep the earlier one. If even the largest is 0, every counter
			// is refilled from getBuffedStat(10), buffs are updated and the search repeats. For
			// example, counters 0, 5 and 3 give this turn to the fighter with 5.
			if (this.partyCount > 0 && this.enemyCount > 0) {
				Fighter activeFighter;
				while (true) {
					activeFighter = (Fighter) this.fighters.get(0);
					for (int l = 1; l < this.fighters.size; ++l) {
						final Fighter fighter7;
						if (!(fighter7 =
								(Fighter) this.fighters.get(l)).fallen
								&& !fighter7.ranAway
								&& (fighter7.getStat(10, 4) > activeFighter
										.getStat(10, 4)
										|| activeFighter.fallen
										|| activeFighter.ranAway)) {
							activeFighter = fighter7;
						}
					}
					if (activeFighter.getStat(10, 4) != 0) {
						break;
					}
					for (int k = 0; k < this.fighters.size; ++k) {
						final Fighter fighter8;
						(fighter8 = (Fighter) this.fighters.get(k)).setStat(10, 4,
								fighter8.getBuffedStat(10), true);
						fighter8.updateBuffs(false);
					}
				}
				// With its counter at zero, this fighter waits until the next refill round.
				activeFighter.setStat(10, 4, 0, true);
				if (activeFighter.isEnemy) {
					this.takeTurn(activeFighter);
				} else {
					this.actingFighter = activeFighter;
					// The menu starts at list 0 on this fighter's remembered top-level index.
					this.menu.reset();
					this.menu.setIndex(0, this.commandTable[this
							.indexOfFighter(this.actingFighter)][0]);
				}
				this.activeFighter = activeFighter;
				this.drawStatusPanel();
				return;
			}
			// A side is out: post-battle messages play first, one per call, and then finishBattle
			// runs once.
			if (!this.battleEnded) {
				if (this.postBattleLines.size > 0) {
					this.game.showMessage(-1,
							(String) this.postBattleLines.removeFirst(), null,
							false);
					return;
				}
				this.battleEnded = true;
				this.finishBattle();
				this.activeFighter = null;
				this.drawStatusPanel();
				return;
			}
			return;
		}
		// finished stays 1 only if no effect part played on this call and every selected enemy's
		// animation has ended.
		int finished = 1;
		short effect = 0;
		switch (this.phase) {
			case 0:
				if (this.actingFighter != null) {
					this.handleInput();
				}
				break;
			case 1: {
				// Hit kinds 2 and 3 are criticals and select effects 3 or 6 instead of 2 or 5.
				final boolean normalHit = this.hitTypes[0] < 2;
				if (this.activeFighter.isEnemy) {
					effect = (short) (normalHit ? 2 : 3);
					break;
				}
				effect = (short) (normalHit ? 5 : 6);
				break;
			}
			case 2: {
				// The skill's params[1] is used when the first target is an enemy; otherwise the
				// fixed effect 4 or 7 applies, depending on the actor's side.
				final short skillEffect = DataStore.getItem(this.actionId).params[1];
				final Fighter fighter =
						(Fighter) this.selectedTargets.elementAt(0);
				if (this.activeFighter.isEnemy) {
					effect = fighter.isEnemy ? skillEffect : 4;
					break;
				}
				effect = fighter.isEnemy ? skillEffect : 7;
				break;
			}
			case 3:
				effect = 1;
				break;
			default:
				break;
		}
		if (effect != 0) {
			// One effect part plays per call. On the call after the last part, the result is
			// applied and phase becomes 4. For example, a three-part effect plays at steps 0, 1
			// and 2 and applies at step 3.
			if (this.skillStep >= DataStore.getPartCount(effect)) {
				switch (this.phase) {
					case 1: {
						this.applyAttack();
						break;
					}
					case 2: {
						this.applySkill();
						break;
					}
					case 3: {
						this.applyItem();
						break;
					}
					default:
						break;
				}
				this.setPhase(4, 0);
			} else {
				final int partValue;
				this.effectSide = DataStore.getFrameType(effect);
				this.effectAnchor = DataStore.getFrameStart(effect);
				this.effectFrames = DataStore.getPartData(effect,
						this.skillStep);
				// A positive part value sets the screen effect. A negative one starts animation
				// -value on each selected enemy.
				if ((partValue = DataStore.getPartValue(effect,
						this.skillStep)) > 0) {
					this.setScreenMode(partValue);
				}
				if (partValue < 0) {
					int index = 0;
					while (index < this.selectedTargets.size()) {
						final Fighter fighter2;
						if ((fighter2 = (Fighter) this.selectedTargets
								.elementAt(index++)).isEnemy) {
							fighter2.startAnimation(-partValue);
						}
					}
				}
			}
			finished = 0;
			++this.skillStep;
		} else {
			// Phases 0 and 4 have no effect, so the next action's effect starts at part 0.
			this.skillStep = 0;
		}
		int n3 = 0;
		// Enemy targets must finish their animations before phase 4 can end; party targets have no
		// animation here.
		while (n3 < this.selectedTargets.size()) {
			final Fighter fighter3;
			if ((fighter3 =
					(Fighter) this.selectedTargets.elementAt(n3++)).isEnemy
					&& !fighter3.advanceAnimation()) {
				finished = 0;
			}
		}
		// Once phase 4 completes, lastDamage and lastHeal are reported as signed banner lines for
		// party targets only, then cleared for every target.
		if (this.phase == 4 && finished != 0) {
			int n4 = 0;
			while (n4 < this.selectedTargets.size()) {
				final Fighter fighter4;
				if (!(fighter4 =
						(Fighter) this.selectedTargets.elementAt(n4++)).isEnemy) {
					if (fighter4.lastDamage > 0) {
						this.bannerLines
								.add(new StringBuffer(
										String.valueOf(fighter4.displayName))
												.append("\u751f\u547d+")
												.append(Math.abs(fighter4.lastDamage))
												.toString());
					}
					if (fighter4.lastDamage < 0) {
						this.bannerLines
								.add(new StringBuffer(
										String.valueOf(fighter4.displayName))
												.append("\u751f\u547d-")
												.append(Math.abs(fighter4.lastDamage))
												.toString());
					}
					if (fighter4.lastHeal > 0) {
						this.bannerLines
								.add(new StringBuffer(
										String.valueOf(fighter4.displayName))
												.append("\u9b54\u6cd5+")
												.append(Math.abs(fighter4.lastHeal))
												.toString());
					}
					if (fighter4.lastHeal < 0) {
						this.bannerLines
								.add(new StringBuffer(
										String.valueOf(fighter4.displayName))
												.append("\u9b54\u6cd5-")
												.append(Math.abs(fighter4.lastHeal))
												.toString());
					}
				}
				fighter4.lastHeal = 0;
				fighter4.lastDamage = 0;
				// A fighter at 0 hp gets fallen set and is hidden. The next turn selection removes
				// it from its side's count.
				if (fighter4.getStat(3, 0) == 0) {
					fighter4.fallen = true;
					fighter4.visible = false;
					if (fighter4.isEnemy) {
						this.bannerLines
								.add(new StringBuffer(
										String.valueOf(fighter4.displayName))
												.append("\u88ab\u6d88\u706d\u4e86")
												.toString());
					} else {
						this.bannerLines
								.add(new StringBuffer(
										String.valueOf(fighter4.displayName))
												.append("\u65e0\u6cd5\u6218\u6597")
												.toString());
					}
				}
			}
			this.setScreenMode(0);
			this.setPhase(0, 0);
		}
	}

	/**
	 * Only the first target is struck, using its hit kind. Criticals above 1 play animation 4 and
	 * normal hits play animation 3.
	 */
	private void applyAttack() {
		Fighter fighter;
		(fighter = (Fighter) this.selectedTargets.elementAt(0)).attack(this.activeFighter,
				this.hitTypes[0]);
		if (this.hitTypes[0] > 1) {
			fighter.startAnimation(4);
			return;
		}
		fighter.startAnimation(3);
	}

	/**
	 * Every selected target gets the item's effects from activeFighter. Then setStat(5, 0,
	 * -params[2], false) is applied once to the caster; params[2] is the same value that
	 * handleInput and takeTurn compare with stat 5.
	 */
	private void applySkill() {
		final Item item = DataStore.getItem(this.actionId);
		for (int i = 0; i < this.selectedTargets.size(); ++i) {
			final Fighter fighter;
			(fighter = (Fighter) this.selectedTargets.elementAt(i)).applyItemEffects(
					this.activeFighter, item);
			fighter.startAnimation(3);
		}
		this.activeFighter.setStat(5, 0, -item.params[2], false);
	}

	/**
	 * Each target receives useItem, and then one unit is taken from the item's stock, however many
	 * targets there were.
	 */
	private void applyItem() {
		final Item item = DataStore.getItem(this.actionId);
		for (int i = 0; i < this.selectedTargets.size(); ++i) {
			final Fighter fighter = (Fighter) this.selectedTargets.elementAt(i);
			fighter.useItem(item);
		}
		DataStore.adjustItemCount(item.id, -1);
	}

	/**
	 * Draws one face and two stat bars per active player across the top panel and boxes the active
	 * fighter. Slots are the face width plus 2 pixels apart, starting at x 5.
	 */
	private void drawStatusPanel() {
		final Graphics screenGraphics;
		(screenGraphics = GameUtil.screenGraphics[0]).setClip(0, 0, 176, 220);
		GameUtil.drawFrame(screenGraphics, 2, 2, 172, this.bgHeight - 4, 0);
		final Sprite resource;
		final int width = (resource = DataStore.getResource("charface")).getWidth();
		final int height = resource.height();
		for (int i = 0; i < this.game.activePlayers.size(); ++i) {
			final int x = 5 + i * (width + 2);
			final Fighter fighter;
			if ((fighter =
					(Fighter) this.game.activePlayers.elementAt(i)) == this.activeFighter) {
				screenGraphics.setColor(10053188);
				GameUtil.drawBox(screenGraphics, x, 4,
						width - 1, height - 1);
			}
			resource.drawFrame(screenGraphics, fighter.fighterId, x, 5);
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.setClip(0, 0, 176, 220);
			GameUtil.drawStatBar(fighter, true, true, true,
					screenGraphics, x + 2, 4 + height + 1, 36, 2);
			GameUtil.drawStatBar(fighter, false, true, true,
					screenGraphics, x + 2, 4 + height + 12, 36, 2);
		}
		GameUtil.drawBorder(screenGraphics, 2, 2, 172,
				this.bgHeight - 4, 0);
	}

	/**
	 * Draws in this order: black fill, background unless flashing, enemy shadows, then fighters
	 * and effect frames per layer from 4 down to 0, the status panel buffer, banners, menu, and a
	 * one-frame colour flash.
	 */
	public final void render(final Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		// Mode 8 flips flashing once and is cleared immediately.
		if (this.screenMode == 8) {
			this.flashing = !this.flashing;
			this.setScreenMode(0);
		}
		if (!this.flashing) {
			if (this.screenMode == 2) {
				// Five pairs: frames 0 to 4 shift the background, and frame 5 ends the shake.
				if (this.frameTick * 2 >= BattleScreen.recoilOffsets.length) {
					this.setScreenMode(0);
				} else {
					final byte dx = BattleScreen.recoilOffsets[this.frameTick * 2];
					final byte dy = BattleScreen.recoilOffsets[this.frameTick * 2 + 1];
					DataStore.getResource(this.bgName).draw(graphics, dx,
							this.bgHeight + dy);
				}
			}
			if (this.screenMode != 2) {
				DataStore.getResource(this.bgName).draw(graphics, 0, this.bgHeight);
			}
		}
		final Sprite resource = DataStore.getResource("shadow");
		for (int i = 0; i < this.fighters.size; ++i) {
			final Fighter fighter;
			if ((fighter = (Fighter) this.fighters.get(i)).isEnemy && !fighter.fallen
					&& !fighter.ranAway) {
				resource.draw(graphics, fighter.posX + fighter.offsetX - 17,
						fighter.posY + fighter.offsetY - 9);
			}
		}
		// Within each layer only the first enemy with that drawLayer is painted, followed by the
		// effect frames of the same layer. Layer 0 is drawn last, so it ends up on top.
		for (int layer = 4; layer >= 0; --layer) {
			int n = 0;
			while (n < this.fighters.size) {
				final Fighter fighter2;
				if ((fighter2 = (Fighter) this.fighters.get(n++)).isEnemy
						&& fighter2.drawLayer == layer) {
					fighter2.paint(graphics);
					break;
				}
			}
			for (int k = 0; this.effectFrames != null && k * 5 < this.effectFrames.length; ++k) {
				if (this.effectFrames[k * 5 + 4] == layer) {
					final Fighter fighter3 = (Fighter) this.selectedTargets.elementAt(0);
					final int offset = k * 5;
					int x = this.effectFrames[offset + 2];
					int y = this.effectFrames[offset + 3];
					// For example, with a non-zero effectSide, anchor 0 and bgHeight 75, the
					// origin is 88 and 75 + 145/2 = 147.
					if (this.effectAnchor == 0) {
						final Sprite resource2 = DataStore.getResource(fighter3.spriteName);
						if (this.effectSide == 0) {
							x += fighter3.posX;
							y += fighter3.posY - resource2.height() / 2;
						} else {
							x += 88;
							y += this.bgHeight + (220 - this.bgHeight) / 2;
						}
					} else if (this.effectSide == 0) {
						x += fighter3.posX;
						y += fighter3.posY;
					} else {
						x += 88;
						y += 173;
					}
					DataStore.getEffect(this.effectFrames[offset])
							.drawFrame(graphics, this.effectFrames[offset + 1], x, y);
				}
			}
		}
		if (this.screenMode == 1) {
			// Seven pairs: frames 0 to 6 shift the copied status panel, and frame 7 ends the
			// shake.
			if (this.frameTick >= BattleScreen.dashOffsets.length / 2) {
				this.setScreenMode(0);
			} else {
				final byte dx = BattleScreen.dashOffsets[this.frameTick * 2];
				final byte dy = BattleScreen.dashOffsets[this.frameTick * 2 + 1];
				graphics.setClip(dx, 0, 176, GameUtil.clamp(this.bgHeight, dy + this.bgHeight));
				graphics.drawImage(GameUtil.screenBuffers[0], dx, dy, 0);
			}
		}
		if (this.screenMode != 1) {
			graphics.setClip(0, 0, 176, this.bgHeight);
			graphics.drawImage(GameUtil.screenBuffers[0], 0, 0, 0);
		}
		graphics.setClip(0, 0, 176, 220);
		if (this.banner != null) {
			GameUtil.drawFrame(graphics, 4, 200, 168, 16, 2);
			graphics.setColor(16777215);
			GameUtil.drawWrappedText(this.banner, 168, 0, 1,
					graphics, (176 - GameUtil.textWidth(this.banner)) / 2, 199);
			GameUtil.drawBorder(graphics, 4, 200, 168, 16, 2);
		}
		if (this.bannerLines.size > 0) {
			GameUtil.drawFrame(graphics, 4, 144, 168, 72, 2);
			graphics.setColor(16777215);
			for (int l = 0; l < 4 && l < this.bannerLines.size; ++l) {
				GameUtil.drawWrappedText((String) this.bannerLines.get(l), 168, 0,
						1, graphics, 4, 144 + l * 18);
			}
			DataStore.getResource("flag").drawFrame(graphics, 11, 164,
					208 + this.animCounter % 4);
			GameUtil.drawBorder(graphics, 4, 144, 168, 72, 2);
		}
		if (this.actingFighter != null) {
			this.menu.paint(this, graphics);
		}
		// Modes 3 and 4 flash the battle area below bgHeight, and modes 5 to 7 flash the top
		// panel. A flash lasts one render and resets screenMode.
		boolean topHalf = false;
		boolean flash = false;
		int color = 0;
		switch (this.screenMode) {
			case 3: {
				flash = true;
				color = 16711680;
				break;
			}
			case 4: {
				flash = true;
				color = 16777215;
				break;
			}
			case 5: {
				topHalf = true;
				flash = true;
				color = 16711680;
				break;
			}
			case 6: {
				topHalf = true;
				flash = true;
				color = 15774750;
				break;
			}
			case 7: {
				topHalf = true;
				flash = true;
				color = 16777215;
				break;
			}
			default:
				break;
		}
		if (flash) {
			graphics.setColor(color);
			if (topHalf) {
				graphics.setClip(0, 0, 176, this.bgHeight);
			} else {
				graphics.setClip(0, this.bgHeight, 176, 220 - this.bgHeight);
			}
			graphics.fillRect(0, 0, 176, 220);
			graphics.setClip(0, 0, 176, 220);
			this.setScreenMode(0);
		}
		++this.frameTick;
	}

	/**
	 * When the menu is on the target list with an enemy selected, draws a blinking cursor above
	 * the listed targets, all of them if this level is expanded, otherwise only the selected one.
	 * It also draws a label at the bottom right and returns true only in that case.
	 */
	public final boolean drawOverlay(final Graphics graphics, final int listDepth) {
		final int depth = this.menu.level;
		final int listAt;
		final Fighter fighter;
		if ((listAt = this.menu.getListAt(depth)) == 3
				&& (fighter = (Fighter) this.menu.getSelected(depth)) != null && fighter.isEnemy) {
			final Sprite resource = DataStore.getResource("cursor");
			final int indexAt = this.menu.getIndexAt(depth);
			for (int i = 0; i < this.targetList.size(); ++i) {
				final Fighter fighter2 = (Fighter) this.targetList.elementAt(i);
				if (this.menu.isExpanded(depth) || i == indexAt) {
					final Sprite resource2 = DataStore.getResource(fighter2.spriteName);
					// The cursor is centred on the target's x and lifted by half the combined
					// height of the target sprite and the cursor.
					resource.drawFrame(graphics, this.animCounter / 2 % 2,
							fighter2.posX - resource.getWidth() / 2,
							fighter2.posY
									- (resource2.height() + resource.height()) / 2);
				}
			}
			graphics.setClip(0, 0, 176, 220);
			int textWidth;
			String s;
			if (this.menu.isExpanded(listDepth)) {
				textWidth = GameUtil.textWidth(s = "\u5168\u4f53\u653b\u51fb");
			} else {
				textWidth = GameUtil.textWidth(s = fighter.displayName);
			}
			// The label is right-aligned with an 8-pixel margin from the screen edge.
			final int x = 176 - textWidth - 8;
			GameUtil.drawFrame(graphics, x, 198, textWidth + 4, 18, 2);
			GameUtil.drawWrappedText(s, 0, 0, 0, graphics, x + 2, 198);
			GameUtil.drawBorder(graphics, x, 198, textWidth + 4, 18, 2);
			return true;
		}
		return false;
	}

	/**
	 * Draws extras beside menu rows: the skill cost params[2] in skill rows, and frame count - 1
	 * of goodsnum for items held more than once.
	 */
	public final void notifyEvent(final Graphics graphics, final int depth, final Object item, final int index,
			final int x, final int y) {
		final int listAt = this.menu.getListAt(depth);
		final int offset = this.menu.itemWidth - this.menu.scrollWidth - 6;
		if (listAt == 1) {
			GameUtil.drawNumber(((Item) item).params[2], false, 2, graphics, x + offset, y);
		} else if (listAt == 2) {
			final byte count;
			if ((count = ((Item) item).count) > 1) {
				DataStore.getResource("goodsnum").drawFrame(graphics, count - 1, x + 8, y + 6);
				graphics.setClip(0, 0, 176, 220);
			}
		}
	}

	/**
	 * Levels above 0 are drawn only when they are the menu's current level.
	 */
	public final boolean drawsLevel(final int level) {
		final int listAt = this.menu.getListAt(this.menu.level);
		// Hides level 0 while the menu is at the target list and the first listed target is on
		// the isEnemy side.
		return (level <= 0 || this.menu.level == level) && (level != 0 || listAt != 3
				|| this.targetList.size() <= 0 || !((Fighter) this.targetList.elementAt(0)).isEnemy);
	}
}
