/*
 * Moves a chain of coloured balls, each a short[13] in segments, along a waypoint path that
 * loadLevel reads for the current state, level and part. Segments are spaced 13 path positions
 * apart, and pathCoords turns each position into x and y. update runs each tick: the head sets
 * everyone's speed, and each segment's state (index 8) picks how it moves. render then draws the
 * frame that moveAlongPath chose. A ball added over four splitAt calls, or a removal by
 * eraseSegment, changes the chain. A removal leaves a gap marker (index 12) that update closes by
 * holding or pulling back the front part, which may set off a further same-colour match and a
 * growing score multiplier.
 */
import java.util.Vector;

/**
 * offsetY, width, active and data are used here but declared in Scene or above it.
 */
public class SnakePath extends Scene {
   // Each segment is a short[13]: x, y, kind, color, speed, item, path position,
   // frame, state, draw depth, frame index, previous state, gap marker.
   public Vector segments = new Vector();
   public static final byte SPAWN_7 = 7;
   public static final byte SPAWN_13 = 13;
   /**
    * Flat list of x,y pairs: path position p is at [p*2] and [p*2+1], so there are length/2
    * positions. It stays null until loadLevel picks a file.
    */
   short[] pathCoords;
   public static final byte STEP_0 = 0;
   public static final byte STEP_1 = 1;
   public static final byte STEP_2 = 2;
   public static final byte STEP_3 = 3;
   public static final byte STEP_4 = 4;
   public static final byte STEP_5 = 5;
   public static final byte STEP_6 = 6;
   public static final byte STEP_7 = 7;
   public static final byte STEP_8 = 8;
   public static final byte STEP_9 = 9;
   public static final byte STEP_10 = 10;
   public static final byte STEP_11 = 11;
   public static final byte STEP_12 = 12;
   public static final byte MOVE_1 = 1;
   public static final byte MOVE_2 = 2;
   public static final byte MOVE_3 = 3;
   public static final byte FACE_0 = 0;
   public static final byte FACE_1 = 1;
   public static final byte FACE_2 = 2;
   public static final byte FACE_3 = 3;
   public static final byte FACE_4 = 4;
   public static final byte FACE_5 = 5;
   public static final byte FACE_6 = 6;
   public static final byte FACE_7 = 7;
   public int newSegmentCount;
   /**
    * Copied from the head's path position at the start of each update.
    */
   public int headPathPos;
   public int tailPathPos;
   public int tryCount;
   /**
    * Set by eraseSegment together with dirty each time a segment is really removed.
    */
   public int lastRemovedIndex = 0;
   public boolean dirty = false;
   /**
    * Gates splitAt; it is cleared when phase 4 of an insertion finishes.
    */
   public boolean pending = false;
   BattleCanvas game;
   Level canvas;
   /**
    * Step counter for splitAt: 1 inserts the copy, 2 and 3 push the chain forward, 4 matches and
    * resets to 0.
    */
   int phase = 0;
   short bonusX = 0;
   short bonusY = 0;
   /**
    * Chain length to build in loadLevel; update later overwrites it with the current number of
    * segments.
    */
   int segCount;
   /**
    * Used as the number of colours: loadLevel draws each ball's colour from randomInt(colorCount).
    */
   int colorCount = 4;
   /**
    * Items that loadLevel may place on one ball in states 0 and 1.
    */
   static final short[] itemTypes = new short[]{0, 1, 2, 3, 4, 5, 7};
   /**
    * How far adjustGaps pulls its first segment back. Each call rewrites it, and the last value
    * carries into the next call.
    */
   int gapSize = 10;
   /**
    * Source rectangles {x, y, width, height} for the kind-1 tail sprite, indexed by frame.
    */
   static byte[][] spriteRects = new byte[][]{
      {0, 0, 16, 14}, {0, 16, 17, 14}, {1, 32, 16, 14}, {18, 0, 17, 16}, {18, 17, 17, 17}, {19, 35, 16, 17}, {37, 0, 14, 16}, {37, 17, 14, 17}, {37, 35, 14, 16}
   };
   /**
    * Image ids for the tail sprite, chosen by game.level % 3.
    */
   static byte[] sprites = new byte[]{28, 29, 30};
   /**
    * Frame counter shared by every kind-1 segment, unlike balls, which keep their own counter in
    * index 10.
    */
   byte dirIndex = 0;
   /**
    * Transform that render passes to drawSprite; moveAlongPath sets it from the tail's direction
    * of travel.
    */
   byte dirSign = -1;
   byte spare = 0;
   int tickCounter = 0;
   /**
    * Same value as the literal that spawnPowerUp compares tickCounter against.
    */
   public static final short TICK_LIMIT = 400;
   /**
    * Item values that spawnPowerUp hands out. A value's position here is also its 14-pixel column
    * in image 115 when drawPowerUps draws it.
    */
   byte[] powerUpTypes = new byte[]{1, 7, 0, 5, 4};

   /**
    * Keeps the old state in index 11 before writing the new one, so the previous state stays
    * readable.
    */
   public void pushDirection(short[] segment, byte direction) {
      segment[11] = segment[8];
      segment[8] = (short)direction;
   }

   /**
    * pushDirection for every segment. markTurns uses it to put the whole chain in state 13 (gap
    * handling), and update uses it to return to 16 (forward travel).
    */
   public void setDirectionAll(byte direction) {
      int count = this.segments.size();

      for(int i = 0; i < count; ++i) {
         short[] segment = (short[])this.segments.elementAt(i);
         segment[11] = segment[8];
         segment[8] = (short)direction;
      }
   }

   public SnakePath(BattleCanvas game) {
      this.game = game;
      // canvas keeps game.view as it is when this object is built.
      this.canvas = this.game.view;
   }

   /**
    * Inserts one ball of the colour for key next to the segment at index, spread over four calls
    * that each step phase. orbit selects the offset in GameScreen2.orbitTable from which the new
    * ball slides into place.
    */
   public void splitAt(int key, int index, int orbit, int side) {
      // Nothing happens unless pending is set, so the caller sets pending and then keeps calling
      // until phase 4 clears it.
      if (!this.pending) {
         return;
      } else {
         ++this.phase;
         // Resets the static multiplier, so explodeGroup counts a combo afresh from this
         // insertion.
         BattleCanvas.multiplier = 0;
         int count = this.segments.size();
         // side 1 puts the new ball at index, in front of the original; any other side puts it
         // after, at index + 1.
         if (side == 1) {
            if (this.phase == 1) {
               short color = (short)this.game.keyToIndex(key);
               short[] source = (short[])this.segments.elementAt(index);
               // The copy takes every field of the source except the colour, so it starts at the
               // same path position and state.
               short[] inserted = new short[source.length];

               for(int i = 0; i < inserted.length; ++i) {
                  if (i == 3) {
                     inserted[i] = color;
                  } else {
                     inserted[i] = source[i];
                  }
               }
               // The copy is always a ball (kind 0), carries no item and has no gap marker.
               inserted[2] = 0;
               inserted[5] = -1;
               inserted[12] = 0;
               // Starts the new ball one full orbitTable step away; phases 2 and 3 each add half
               // back.
               inserted[0] -= GameScreen2.orbitTable[0][orbit];
               inserted[1] -= GameScreen2.orbitTable[1][orbit];
               this.segments.insertElementAt(inserted, index);
            }

            // The shifts of 6 and then 7 add up to 13, one spacing. shiftSegments walks from index
            // to the head, so the new ball at index and everything ahead of it moves up while the
            // original behind stays put.
            if (this.phase == 2) {
               short[] target = (short[])this.segments.elementAt(index);
               target[0] += GameScreen2.orbitTable[0][orbit] / 2;
               target[1] += GameScreen2.orbitTable[1][orbit] / 2;
               this.shiftSegments(0, index, 6);
            }

            // If the segment in front of the insertion point marks a gap, its marker is redone
            // against the new ball: 3 for equal colours, so the gap closes with a match, otherwise
            // 1.
            if (this.phase == 3) {
               short[] target = (short[])this.segments.elementAt(index);
               target[0] += GameScreen2.orbitTable[0][orbit] / 2;
               target[1] += GameScreen2.orbitTable[1][orbit] / 2;
               this.shiftSegments(0, index, 7);
               if (index != 0) {
                  short[] previous = (short[])this.segments.elementAt(index - 1);
                  if (previous[12] != 0) {
                     if (target[3] == previous[3]) {
                        previous[12] = 3;
                     } else {
                        previous[12] = 1;
                     }
                  }
               }
            }

            // A 3 on the segment in front means the match waits for update, which explodes the run
            // when that gap closes. Otherwise the run around the new ball is matched now. Both
            // cases end the insertion.
            if (this.phase == 4) {
               if (index > 0) {
                  short[] previous = (short[])this.segments.elementAt(index - 1);
                  if (previous[12] != 3) {
                     this.explodeGroup(this.findSameGroupRange(index));
                  }

                  this.phase = 0;
                  this.pending = false;
               } else if (index == 0) {
                  this.explodeGroup(this.findSameGroupRange(index));
                  this.phase = 0;
                  this.pending = false;
               }
            }
         } else {
            // Insert after index: the copy takes the source's gap marker, the source's own marker
            // is cleared, and the source becomes a ball.
            if (this.phase == 1) {
               short color = (short)this.game.keyToIndex(key);
               short[] source = (short[])this.segments.elementAt(index);
               short[] inserted = new short[source.length];

               for(int i = 0; i < inserted.length; ++i) {
                  if (i == 3) {
                     inserted[i] = color;
                  } else {
                     inserted[i] = source[i];
                  }
               }
               inserted[5] = -1;
               source[2] = 0;
               source[12] = 0;
               inserted[0] -= GameScreen2.orbitTable[0][orbit];
               inserted[1] -= GameScreen2.orbitTable[1][orbit];
               this.segments.insertElementAt(inserted, index + 1);
            }

            // Here shiftSegments covers the original at index and everything ahead of it, so the
            // new ball at index + 1 stays behind them, 13 positions back.
            if (this.phase == 2) {
               short[] target = (short[])this.segments.elementAt(index + 1);
               target[0] += GameScreen2.orbitTable[0][orbit] / 2;
               target[1] += GameScreen2.orbitTable[1][orbit] / 2;
               this.shiftSegments(0, index, 6);
            }

            // If the copy inherited a gap marker, it is redone against the segment after it at
            // index + 2: 3 for equal colours, 1 otherwise.
            if (this.phase == 3) {
               short[] target = (short[])this.segments.elementAt(index + 1);
               target[0] += GameScreen2.orbitTable[0][orbit] / 2;
               target[1] += GameScreen2.orbitTable[1][orbit] / 2;
               this.shiftSegments(0, index, 7);
               if (target[12] != 0) {
                  short[] next = (short[])this.segments.elementAt(index + 2);
                  if (target[3] == next[3]) {
                     target[12] = 3;
                  } else {
                     target[12] = 1;
                  }
               }
            }

            // The run around the new ball at index + 1 is matched unless the original at index
            // still marks a closing gap with 3.
            if (this.phase == 4) {
               if (index + 1 > 0) {
                  short[] previous = (short[])this.segments.elementAt(index);
                  if (previous[12] != 3) {
                     this.explodeGroup(this.findSameGroupRange(index + 1));
                  }

                  this.phase = 0;
                  this.pending = false;
               } else if (index + 1 == 0) {
                  this.explodeGroup(this.findSameGroupRange(index + 1));
                  this.phase = 0;
                  this.pending = false;
               }
            }
         }

      }
   }

   /**
    * Returns [first, last] of the run of equal colour (index 3) that contains index. Example:
    * colours A A B B B A with index 3 scan forward to 4 and back to 2, giving [2, 4]. If
    * isRangeValid rejects the run, it collapses to [last, last], which explodeGroup treats as too
    * short.
    */
   public int[] findSameGroupRange(int index) {
      int[] range = new int[2];
      int count = this.segments.size();
      // From the head only a forward scan is needed, and the start is always 0.
      if (index == 0) {
         short[] first = (short[])this.segments.elementAt(0);

         for(int i = 0; i < count - 1; ++i) {
            short[] next = (short[])this.segments.elementAt(i + 1);
            if (first[3] != next[3]) {
               range[1] = i;
               break;
            }

            // Reaching here means i + 1 still matches, so the run reaches at least that far.
            range[1] = i + 1;
         }

         range[0] = 0;
      } else {
         for(int i = index; i < count - 1; ++i) {
            short[] current = (short[])this.segments.elementAt(i);
            short[] next = (short[])this.segments.elementAt(i + 1);
            if (current[3] != next[3]) {
               range[1] = i;
               break;
            }

            range[1] = i + 1;
         }

         // The backward scan stops at index 1 so that elementAt(i - 1) stays in range. A match all
         // the way down leaves the start at 0.
         for(int i = index; i >= 1; --i) {
            short[] current = (short[])this.segments.elementAt(i);
            short[] previous = (short[])this.segments.elementAt(i - 1);
            if (current[3] != previous[3]) {
               range[0] = i;
               break;
            }

            range[0] = i - 1;
         }
      }

      if (this.isRangeValid(range)) {
         return range;
      } else {
         range[0] = range[1];
         return range;
      }
   }

   /**
    * A run counts only if its members touch. Any adjacent pair more than 13 positions apart means
    * an open gap lies inside, and the run is rejected. Spans under 2 (fewer than three segments)
    * pass unchecked, and a pair whose second member is the last segment is never checked.
    */
   public boolean isRangeValid(int[] range) {
      if (range[1] - range[0] < 2) {
         return true;
      } else {
         int count = this.segments.size();

         for(int i = range[0]; i <= range[1] - 1; ++i) {
            short[] current = (short[])this.segments.elementAt(i);
            short[] next = (short[])this.segments.elementAt(i + 1);
            if (i + 1 != count - 1 && Math.abs(current[6] - next[6]) > 13) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Like findSameGroupRange, but returns null for index 0, for index equal to the size, and when
    * index and index + 1 differ in colour. It makes no gap check.
    */
   public int[] findGroupAround(int index) {
      int count = this.segments.size();
      if (index != 0 && index != count) {
         short[] current = (short[])this.segments.elementAt(index);
         short[] next = (short[])this.segments.elementAt(index + 1);
         if (current[3] != next[3]) {
            return null;
         } else {
            int[] range = new int[2];

            for(int i = index + 1; i < count - 1; ++i) {
               short[] segment = (short[])this.segments.elementAt(i);
               short[] following = (short[])this.segments.elementAt(i + 1);
               if (segment[3] != following[3]) {
                  range[1] = i;
                  break;
               }

               range[1] = i + 1;
            }

            for(int i = index; i >= 1; --i) {
               short[] segment = (short[])this.segments.elementAt(i);
               short[] previous = (short[])this.segments.elementAt(i - 1);
               if (segment[3] != previous[3]) {
                  range[0] = i;
                  break;
               }

               range[0] = i - 1;
            }

            return range;
         }
      } else {
         return null;
      }
   }

   /**
    * Needs at least three segments, that is range[1] - range[0] >= 2. Each explosion raises the
    * static multiplier before erasing, so along a chain reaction every later bonus grows until
    * splitAt resets it.
    */
   public void explodeGroup(int[] range) {
      if (range == null) {
         return;
      } else if (range[1] - range[0] < 2) {
         return;
      } else {
         ++BattleCanvas.multiplier;
         this.game.addEffect(175, 43, 66, BattleCanvas.multiplier - 1, 0, 0);
         GameScreen.addSfx((byte)3);

         // Always erases at range[0], because each removal shifts the rest of the run down one
         // place. Example: [4, 6] erases index 4 three times.
         for(int i = range[0]; i <= range[1]; ++i) {
            this.eraseSegment(range[0]);
         }

      }
   }

   public void eraseSegment(int index) {
      short[] segment = (short[])this.segments.elementAt(index);
      // Only segments past path position 20 are removed; for one at 20 or below the call changes
      // nothing.
      if (segment[6] > 20) {
         // Two effects at the segment and four scattered ones, each offset by up to randomInt(5)
         // to the left or right, with kinds picked from the segment's colour.
         this.game.addEffect(segment[0], segment[1], this.game.indexToBulletA(segment[3]), 0, 0, 0);
         this.game.addEffect(segment[0], segment[1], this.game.indexToBulletB(segment[3]), 0, 0, 0);
         this.game.addEffect(segment[0] - this.game.randomInt(5), segment[1], this.game.indexToBulletC(segment[3]), 1 + this.game.randomInt(3), 0, this.game.randomInt(5));
         this.game.addEffect(segment[0] + this.game.randomInt(5), segment[1], this.game.indexToBulletC(segment[3]), 1 + this.game.randomInt(3), 0, this.game.randomInt(5));
         this.game.addEffect(segment[0] - this.game.randomInt(5), segment[1], this.game.indexToBulletC(segment[3]), 1 + this.game.randomInt(3), 0, this.game.randomInt(5));
         this.game.addEffect(segment[0] + this.game.randomInt(5), segment[1], this.game.indexToBulletC(segment[3]), 1 + this.game.randomInt(3), 0, this.game.randomInt(5));
         // In states 0 and 1 the item (index 5, possibly -1) goes to addProjectile. Otherwise a
         // real item is stored in GameScreen2, where update reads pendingKind 0 to stop the chain
         // and 1 to reverse it.
         if (BattleCanvas.gameMode == 0 || BattleCanvas.gameMode == 1) {
            this.game.addProjectile(segment[0], segment[1], segment[5], 4, 0, 0);
         } else if (segment[5] != -1) {
            GameScreen2.powerUpActive = true;
            GameScreen2.pendingKind = (byte)segment[5];
         }

         ++this.game.progress;
         // The removal must come before markTurns, which reads the segments now on both sides of
         // index.
         this.segments.removeElementAt(index);
         // Bonus is 10 × speedLevel × multiplier; for example, speedLevel 2 during a second
         // chained explosion (multiplier 2) adds 40.
         this.game.bonus = this.game.bonus + 10 * BattleCanvas.speedLevel * BattleCanvas.multiplier;
         this.markTurns(index);
         this.lastRemovedIndex = index;
         this.dirty = true;
      }
   }

   /**
    * Resets the chain for a level. It picks the chain length, colour count and waypoint file from
    * BattleCanvas.gameMode, game.level and part (the section of a multi-part level), then builds the
    * segments. Every combination it is called with needs a matching case, because the build reads
    * pathCoords[0].
    */
   public void loadLevel(int part) {
      this.segments.removeAllElements();
      this.pathCoords = null;
      this.offsetY = 7;
      this.width = 7;
      // State 0 builds 16 segments in every level; colorCount of 4 or 5 sets how many colours appear.
      switch(BattleCanvas.gameMode) {
         case 0:
            switch(this.game.level) {
               case 1:
                  this.segCount = 16;
                  this.colorCount = 4;
                  this.pathCoords = this.game.loadLevel("waypoint1_1.dat");
                  break;
               case 2:
                  this.segCount = 16;
                  this.colorCount = 4;
                  this.pathCoords = this.game.loadLevel("waypoint1_2.dat");
                  break;
               case 3:
                  this.segCount = 16;
                  this.colorCount = 4;
                  this.pathCoords = this.game.loadLevel("waypoint1_3.dat");
                  break;
               case 4:
                  this.segCount = 16;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint1_4.dat");
                  break;
               case 5:
                  this.segCount = 16;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint1_5.dat");
                  break;
               case 6:
                  this.segCount = 16;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint1_6.dat");
                  break;
               case 7:
                  this.segCount = 16;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint2_1.dat");
                  break;
               case 8:
                  this.segCount = 16;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint2_2.dat");
                  break;
               case 9:
                  this.segCount = 16;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint2_4.dat");
                  break;
               case 10:
                  this.segCount = 16;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint2_6.dat");
                  break;
               case 11:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint2_7_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint2_7_2.dat");
                  }
                  break;
               case 12:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint2_8_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint2_8_2.dat");
                  }
                  break;
               case 13:
                  this.segCount = 16;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint1_8.dat");
                  break;
               case 14:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint1_9_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint1_9_2.dat");
                  }
                  break;
               case 15:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint1_13_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint1_13_2.dat");
                  }
                  break;
               case 16:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint1_14_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint1_14_2.dat");
                  }
                  break;
               case 17:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint1_15_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint1_15_2.dat");
                  }
                  break;
               case 18:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint1_16_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint1_16_2.dat");
                  }

                  if (part == 2) {
                     this.pathCoords = this.game.loadLevel("waypoint1_16_3.dat");
                  }
                  break;
               case 19:
                  this.segCount = 16;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint4_1.dat");
                  break;
               case 20:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint4_2_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint4_2_2.dat");
                  }
                  break;
               case 21:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint4_4_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint4_4_2.dat");
                  }
                  break;
               case 22:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint4_5_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint4_5_2.dat");
                  }
                  break;
               case 23:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint4_6_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint4_6_2.dat");
                  }

                  if (part == 2) {
                     this.pathCoords = this.game.loadLevel("waypoint4_6_3.dat");
                  }
                  break;
               case 24:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint4_7_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint4_7_2.dat");
                  }
                  break;
               case 25:
                  this.segCount = 16;
                  this.colorCount = 4;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint4_8_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint4_8_2.dat");
                  }

                  if (part == 2) {
                     this.pathCoords = this.game.loadLevel("waypoint4_8_3.dat");
                  }
            }
            break;
         case 1:
            // State 1 uses its own table, with mostly longer chains.
            this.loadLevelVariant(this.game.level, part);
            break;
         // State 2 shares one path between level n and level n + 7 and builds 30 or 50 segments.
         case 2:
            switch(this.game.level) {
               case 1:
               case 8:
                  this.segCount = 50;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint3_1.dat");
                  break;
               case 2:
               case 9:
                  this.segCount = 50;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint3_2.dat");
                  break;
               case 3:
               case 10:
                  this.segCount = 50;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint3_3.dat");
                  break;
               case 4:
               case 11:
                  this.segCount = 30;
                  this.colorCount = 5;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint3_4_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint3_4_2.dat");
                  }
                  break;
               case 5:
               case 12:
                  this.segCount = 50;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint3_5.dat");
                  break;
               case 6:
               case 13:
                  this.segCount = 50;
                  this.colorCount = 5;
                  this.pathCoords = this.game.loadLevel("waypoint3_6.dat");
                  break;
               case 7:
               case 14:
                  this.segCount = 30;
                  this.colorCount = 5;
                  if (part == 0) {
                     this.pathCoords = this.game.loadLevel("waypoint3_7_1.dat");
                  }

                  if (part == 1) {
                     this.pathCoords = this.game.loadLevel("waypoint3_7_2.dat");
                  }
            }
      }

      // Picks the one segment that will carry an item; only states 0 and 1 use it.
      int itemIndex = this.game.randomInt(this.segCount - 1);

      for(int i = 0; i < this.segCount; ++i) {
         if (i < this.segCount - 1) {
            // Each ball starts at the path's first point, 13 positions behind the one ahead (0,
            // -13, -26, ...), with speed 2, no item, state and previous state 16, and depth from
            // the start y. update leaves x and y alone while a position is not above 0, so balls
            // wait at the start point until their turn.
            short[] segment = new short[]{this.pathCoords[0], this.pathCoords[1], 0, (short)this.game.randomInt(this.colorCount), 2, -1, (short)(-13 * i), 0, 16, this.pathCoords[1], 0, 16, 0};
            if (i == itemIndex && (BattleCanvas.gameMode == 0 || BattleCanvas.gameMode == 1)) {
               segment[5] = itemTypes[this.game.randomInt(itemTypes.length)];
            }

            this.segments.addElement(segment);
         } else {
            // The last element is the kind-1 tail with colour -1; markTurns and update check that
            // value to recognise it.
            short[] tail = new short[]{this.pathCoords[0], this.pathCoords[1], 1, -1, 2, -1, (short)(-13 * i), 0, 16, this.pathCoords[1], 0, 16, 0};
            this.segments.addElement(tail);
         }
      }

      // Except in part 2 of state 2, segments 0, 10, 20 and 30, those the chain has, each lend
      // their colour to their direct neighbours, seeding runs of three.
      if (BattleCanvas.gameMode != 2 || part == 2) {
         return;
      }

      for(int i = 0; i < 4 && i * 10 < this.segCount; ++i) {
         this.spreadGroup(i * 10, 2);
      }

   }

   /**
    * The state-1 table. It switches on game.level rather than the level argument. Most cases build
    * 50 segments with five colours; level 8 builds 16.
    */
   public void loadLevelVariant(int level, int part) {
      switch(this.game.level) {
         case 1:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint1_1.dat");
            break;
         case 2:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint1_2.dat");
            break;
         case 3:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint1_3.dat");
            break;
         case 4:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint1_4.dat");
            break;
         case 5:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint1_5.dat");
            break;
         case 6:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint1_6.dat");
            break;
         case 7:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint2_1.dat");
            break;
         case 8:
            this.segCount = 16;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint2_2.dat");
            break;
         case 9:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint2_3.dat");
            break;
         case 10:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint2_4.dat");
            break;
         case 11:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint2_5.dat");
            break;
         case 12:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint2_6.dat");
            break;
         case 13:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint1_8.dat");
            break;
         case 14:
            this.segCount = 50;
            this.colorCount = 5;
            if (part == 0) {
               this.pathCoords = this.game.loadLevel("waypoint1_9_1.dat");
            }

            if (part == 1) {
               this.pathCoords = this.game.loadLevel("waypoint1_9_2.dat");
            }
            break;
         case 15:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint1_11.dat");
            break;
         case 16:
            this.segCount = 50;
            this.colorCount = 5;
            if (part == 0) {
               this.pathCoords = this.game.loadLevel("waypoint1_14_1.dat");
            }

            if (part == 1) {
               this.pathCoords = this.game.loadLevel("waypoint1_14_2.dat");
            }
            break;
         case 17:
            this.segCount = 50;
            this.colorCount = 5;
            if (part == 0) {
               this.pathCoords = this.game.loadLevel("waypoint1_15_1.dat");
            }

            if (part == 1) {
               this.pathCoords = this.game.loadLevel("waypoint1_15_2.dat");
            }
            break;
         case 18:
            this.segCount = 50;
            this.colorCount = 5;
            if (part == 0) {
               this.pathCoords = this.game.loadLevel("waypoint1_16_1.dat");
            }

            if (part == 1) {
               this.pathCoords = this.game.loadLevel("waypoint1_16_2.dat");
            }

            if (part == 2) {
               this.pathCoords = this.game.loadLevel("waypoint1_16_3.dat");
            }
            break;
         case 19:
            this.segCount = 50;
            this.colorCount = 5;
            this.pathCoords = this.game.loadLevel("waypoint4_1.dat");
            break;
         case 20:
            this.segCount = 50;
            this.colorCount = 5;
            if (part == 0) {
               this.pathCoords = this.game.loadLevel("waypoint4_4_1.dat");
            }

            if (part == 1) {
               this.pathCoords = this.game.loadLevel("waypoint4_4_2.dat");
            }
            break;
         case 21:
            this.segCount = 50;
            this.colorCount = 5;
            if (part == 0) {
               this.pathCoords = this.game.loadLevel("waypoint4_7_1.dat");
            }

            if (part == 1) {
               this.pathCoords = this.game.loadLevel("waypoint4_7_2.dat");
            }
            break;
         case 22:
            this.segCount = 50;
            this.colorCount = 5;
            if (part == 0) {
               this.pathCoords = this.game.loadLevel("waypoint4_8_1.dat");
            }

            if (part == 1) {
               this.pathCoords = this.game.loadLevel("waypoint4_8_2.dat");
            }

            if (part == 2) {
               this.pathCoords = this.game.loadLevel("waypoint4_8_3.dat");
            }
      }

   }

   /**
    * Balls (kind 0) go to drawTile with their own frame and colour; the tail (kind 1) goes to
    * drawSprite with the shared dirSign. Both use index 9 as depth.
    */
   public void render() {
      int count = this.segments.size();

      for(int i = 0; i < count; ++i) {
         short[] segment = (short[])this.segments.elementAt(i);
         if (segment[2] == 0) {
            this.drawTile(segment[0], segment[1], segment[7], segment[8], segment[3], segment[9]);
         }

         if (segment[2] == 1) {
            this.drawSprite(segment[0], segment[1], segment[7], this.active, this.dirSign, segment[9]);
         }
      }

   }

   public void update() {
      // Refreshed here because insertions and erasures change the size between ticks.
      this.segCount = this.segments.size();

      for(int i = 0; i < this.segCount; ++i) {
         short[] segment = (short[])this.segments.elementAt(i);
         // The head alone sets everyone's speed: 13 while its position is below length/12 (the
         // first sixth of the positions), 1 below length/4 (the first half), then 0 and 1 in turn
         // by spriteIndex parity unless GameScreen.state is STATE_FLYING_BALLS. Example: 1200 entries give 600
         // positions, with speed 13 up to position 100 and 1 up to 300.
         if (i == 0) {
            this.headPathPos = segment[6];
            if (segment[6] < this.pathCoords.length / 12) {
               this.setSpeedAll(13);
            } else if (segment[6] < this.pathCoords.length / 4) {
               this.setSpeedAll(1);
            } else if (GameScreen.state != GameScreen.STATE_FLYING_BALLS) {
               if (this.game.spriteIndex % 2 == 0) {
                  this.setSpeedAll(0);
               } else {
                  this.setSpeedAll(1);
               }
            }

            // A collected item overrides that choice: pendingKind 0 stops everything, and 1 sets
            // speed -2 so that forward moves run backwards.
            if (GameScreen2.powerUpActive && GameScreen2.pendingKind == 0) {
               this.setSpeedAll(0);
            }

            if (GameScreen2.powerUpActive && GameScreen2.pendingKind == 1) {
               this.setSpeedAll(-2);
            }
         }

         // Depth uses the y from before this tick's move, with a floor of 10.
         segment[9] = segment[1] < 10 ? 10 : segment[1];
         // State 3 holds still unless the chain is reversing, 12 moves back by the speed, 13
         // handles gaps, and 16 is normal forward travel.
         switch(segment[8]) {
            case 3:
               if (segment[6] > 0) {
                  segment[0] = this.pathCoords[segment[6] * 2];
                  segment[1] = this.pathCoords[segment[6] * 2 + 1];
               }

               // Under reversal the speed is -2, so adding it steps back. A negative result skips
               // the rest of this segment's update.
               if (GameScreen2.powerUpActive && GameScreen2.pendingKind == 1) {
                  segment[6] += segment[4];
                  if (segment[6] < 0) {
                     continue;
                  }

                  this.moveAlongPath(segment, 1);
                  segment[0] = this.pathCoords[segment[6] * 2];
                  segment[1] = this.pathCoords[segment[6] * 2 + 1];
               }
               break;
            // Moves back by the speed; once the position drops below 0 the coordinates are left as
            // they were.
            case 12:
               segment[6] -= segment[4];
               if (segment[6] < 0) {
                  break;
               }

               this.moveAlongPath(segment, 1);
               segment[0] = this.pathCoords[segment[6] * 2];
               segment[1] = this.pathCoords[segment[6] * 2 + 1];
               break;
            // Finds the first gap marker at or behind segment i. Segments in front of a gap follow
            // that gap's marker, and segments behind the last gap follow the tail's. If no marker
            // is found, gapMark stays 0 and the segment does not move.
            case 13:
               int gapIndex = 0;
               short gapMark = 0;

               int j;
               short[] other;
               for(j = i; j < this.segCount; ++j) {
                  other = (short[])this.segments.elementAt(j);
                  if (other[12] != 0) {
                     gapIndex = j;
                     gapMark = other[12];
                     // Setting j to segCount ends the search at the first marker found.
                     j = this.segCount;
                  }
               }

               short[] gapSegment;
               // When the tail's marker equals the nearest gap's, the tail switches to 2, so the
               // rear part keeps moving forward while the front part holds.
               if (gapIndex != this.segCount - 1) {
                  other = (short[])this.segments.elementAt(this.segCount - 1);
                  gapSegment = (short[])this.segments.elementAt(gapIndex);
                  if (other[12] == gapSegment[12]) {
                     other[12] = 2;
                  }
               }

               // Mark 1 holds the segment in place and moves it only when reversing. Mark 2 moves
               // it forward as in state 16. Mark 3 pulls it back by speed + 7 per tick to close
               // the gap.
               switch(gapMark) {
                  case 1:
                     if (segment[6] > 0) {
                        segment[0] = this.pathCoords[segment[6] * 2];
                        segment[1] = this.pathCoords[segment[6] * 2 + 1];
                     }

                     if (GameScreen2.powerUpActive && GameScreen2.pendingKind == 1) {
                        segment[6] += segment[4];
                        if (segment[6] < 0) {
                           continue;
                        }

                        this.moveAlongPath(segment, 1);
                        segment[0] = this.pathCoords[segment[6] * 2];
                        segment[1] = this.pathCoords[segment[6] * 2 + 1];
                     }
                     break;
                  case 2:
                     if (segment[6] > 0) {
                        segment[0] = this.pathCoords[segment[6] * 2];
                        segment[1] = this.pathCoords[segment[6] * 2 + 1];
                        this.moveAlongPath(segment, 0);
                     }

                     segment[6] += segment[4];
                     if (segment[6] > this.pathCoords.length / 2 - 2) {
                        segment[6] = (short)(this.pathCoords.length / 2 - 2);
                     }
                     break;
                  case 3:
                     // With speed 1 the front part falls back 8 positions a tick; the clamp keeps
                     // the position within length/2 - 2.
                     segment[6] -= segment[4] + 7;
                     if (segment[6] > this.pathCoords.length / 2 - 2) {
                        segment[6] = (short)(this.pathCoords.length / 2 - 2);
                     }

                     if (segment[6] < 0) {
                        continue;
                     }

                     segment[0] = this.pathCoords[segment[6] * 2];
                     segment[1] = this.pathCoords[segment[6] * 2 + 1];
                     this.moveAlongPath(segment, 1);
               }

               // The gap closes once the segment at the gap and the one after it are within 13
               // positions of each other.
               if (gapIndex != this.segCount - 1) {
                  gapSegment = (short[])this.segments.elementAt(gapIndex);
                  short[] after = (short[])this.segments.elementAt(gapIndex + 1);
                  if (Math.abs(gapSegment[6] - after[6]) <= 13) {
                     int joinIndex = -1;
                     short closedMark = gapSegment[12];
                     // The marker is cleared first, because propagateGap stops at the first marked
                     // segment and would otherwise stop at once on gapIndex.
                     gapSegment[12] = 0;
                     this.propagateGap(gapIndex);
                     // Mark 3 means equal colours met across the gap, so the joined run is matched
                     // unless the segment after is the tail (colour -1). An explosion here raises
                     // the multiplier again, which gives chain scoring.
                     if (closedMark == 3) {
                        if (after[3] != -1) {
                           this.explodeGroup(this.findSameGroupRange(gapIndex));
                        }

                        // segCount is read again because the explosion may have removed segments;
                        // adjustGaps then moves segments back from the start of that run.
                        this.segCount = this.segments.size();
                        this.adjustGaps(gapIndex);
                     }
                  }
               }

               // When only one marked segment remains, the positions are re-spaced from the head,
               // every segment returns to state 16, and the loop ends.
               int gapCount = 0;

               for(int k = 0; k < this.segCount; ++k) {
                  short[] checked = (short[])this.segments.elementAt(k);
                  if (checked[12] != 0) {
                     ++gapCount;
                  }
               }

               if (gapCount == 1) {
                  this.alignSegments();
                  this.setDirectionAll((byte)16);
                  // Setting i to segCount ends the loop, since every position was just rewritten.
                  i = this.segCount;
               }
               break;
            // Places the segment at its position, faces it toward the point 10 positions ahead,
            // then advances it by the speed, clamped at length/2 - 2.
            case 16:
               if (segment[6] > 0) {
                  segment[0] = this.pathCoords[segment[6] * 2];
                  segment[1] = this.pathCoords[segment[6] * 2 + 1];
                  this.moveAlongPath(segment, 0);
               }

               segment[6] += segment[4];
               if (segment[6] > this.pathCoords.length / 2 - 2) {
                  segment[6] = (short)(this.pathCoords.length / 2 - 2);
               }
         }
      }

      // In states 1 and 2 the tail is pinned 13 positions behind the segment before it, whatever
      // its own state did this tick.
      if ((BattleCanvas.gameMode == 2 || BattleCanvas.gameMode == 1) && this.segCount >= 2) {
         this.segCount = this.segments.size();
         short[] tail = (short[])this.segments.elementAt(this.segCount - 1);
         tail[6] = (short)(((short[])this.segments.elementAt(this.segCount - 2))[6] - 13);
      }

   }

   /**
    * Pushes segments from index to down toward index from (toward the head) by amount, clamped at
    * the last position, length/2 - 1. Each segment passes on only the overlap it causes. If the
    * one ahead is more than 13 positions ahead, the push stops; otherwise that one moves just
    * enough to end up 13 ahead. Example: a segment moved to 113 with the one ahead at 120 passes
    * on 6, taking that one to 126.
    */
   public void shiftSegments(int from, int to, int amount) {
      int count = this.segments.size();

      for(int i = to; i >= from; --i) {
         short[] segment = (short[])this.segments.elementAt(i);
         // Depth takes the y from before the shift.
         segment[9] = segment[1];
         segment[6] += amount;
         if (segment[6] > this.pathCoords.length / 2 - 1) {
            segment[6] = (short)(this.pathCoords.length / 2 - 1);
         }

         // Only positions above 0 get coordinates and a facing; at 0 or below the old x and y
         // stay.
         if (segment[6] > 0) {
            segment[0] = this.pathCoords[segment[6] * 2];
            segment[1] = this.pathCoords[segment[6] * 2 + 1];
            this.moveAlongPath(segment, 0);
         }

         // The head has nothing in front of it to push, so the walk ends there.
         if (i == 0) {
            return;
         }

         short[] previous = (short[])this.segments.elementAt(i - 1);
         if (previous[6] - segment[6] > 13) {
            return;
         }

         amount = 13 - (previous[6] - segment[6]);
      }

   }

   /**
    * Pulls segments back, starting at the first segment of the unmarked run that contains index,
    * so that neighbours stay 13 positions apart. An index past the last segment does nothing.
    */
   public void adjustGaps(int index) {
      int count = this.segments.size();
      if (index > count - 1) {
         return;
      } else {
         // walk back to the start of the run without a gap marker
         for(int i = index; i >= 0 && (((short[])this.segments.elementAt(i))[12] == 0 || i == count - 1); --i) {
            // The last segment counts as unmarked in this walk, so a walk that starts at the tail
            // passes over it.
            index = i;
         }

         count = this.segments.size();

         // The first segment moves back by the gapSize left from the last call (10 at the start),
         // and each following one moves back by just its overlap. Example: after a move to 100
         // with the next at 95, gapSize becomes 8 and the next moves to 87. The loop ends at the
         // last segment or at the first spacing of 13 or more.
         for(int i = index; i < count; ++i) {
            short[] segment = (short[])this.segments.elementAt(i);
            // With from equal to to, shiftSegments moves only this one segment.
            this.shiftSegments(i, i, -this.gapSize);
            if (i >= count - 1) {
               return;
            }

            short[] next = (short[])this.segments.elementAt(i + 1);
            if (segment[6] - next[6] >= 13) {
               return;
            }

            this.gapSize = 13 - segment[6] + next[6];
         }

      }
   }

   /**
    * Draws only in game mode 0. The frame picks a spriteRects rectangle, and the sprite
    * is centred on x, y. Example: frame 4, {18, 17, 17, 17}, is drawn from x - 8, y - 8.
    */
   public void drawSprite(int x, int y, int frame, boolean flag, byte transform, int depth) {
      if (BattleCanvas.gameMode != 0) {
         return;
      } else {
         SpriteRenderer.addImageRegionBytes(sprites[this.game.level % 3], x - spriteRects[frame][2] / 2, y - spriteRects[frame][3] / 2, spriteRects[frame], 20, transform, depth);
      }
   }

   /**
    * Colour 0 to 4 picks the image, so a colour outside that range cannot be drawn here. The frame
    * selects a 14 × 14 cell in a five-column grid centred on x, y; for example, frame 12 reads the
    * cell at (28, 28).
    */
   public void drawTile(short x, short y, short frame, short state, short color, int depth) {
      SpriteRenderer.addImageRegion((new byte[]{90, 120, 31, 58, 85})[color], x - 7, y - 7, frame % 5 * 14, frame / 5 * 14, 14, 14, 20, (byte)0, depth);
   }

   public void handleEvent(int type, int x, int y) {
   }

   /**
    * Runs after a removal at index. previous is the segment in front of the new gap, and current
    * is the one that moved into index. It puts the chain in state 13 and marks the gap. Equal
    * colours give previous 3 (pull back and match) and the tail 1. Different colours give previous
    * 1 (hold) and the tail 2 (the rear keeps coming). With index 0 or fewer than two segments it
    * changes nothing.
    */
   public void markTurns(int index) {
      int count = this.segments.size();
      short[] tail;
      short[] previous;
      short[] current;
      switch(BattleCanvas.gameMode) {
         case 0:
            if (count < 2) {
               break;
            } else if (index <= 0) {
               return;
            } else {
               tail = (short[])this.segments.elementAt(count - 1);
               previous = (short[])this.segments.elementAt(index - 1);
               current = (short[])this.segments.elementAt(index);
               this.setDirectionAll((byte)13);
               // In state 0, a gap right in front of the last segment is marked like an
               // equal-colour gap.
               if (index == count - 1) {
                  tail[12] = 1;
                  previous[12] = 3;
               } else if (current[3] != previous[3]) {
                  previous[12] = 1;
                  tail[12] = 2;
               } else if (current[3] == previous[3]) {
                  previous[12] = 3;
                  tail[12] = 1;
               }
               break;
            }
         case 1:
         case 2:
            if (count < 2) {
               break;
            } else if (index <= 0) {
               return;
            } else {
               tail = (short[])this.segments.elementAt(count - 1);
               previous = (short[])this.segments.elementAt(index - 1);
               current = (short[])this.segments.elementAt(index);
               this.setDirectionAll((byte)13);
               // In states 1 and 2, a gap right in front of the tail (colour -1) gets no markers,
               // although every state has already been set to 13.
               if (current[3] == -1) {
                  break;
               }

               if (current[3] != previous[3]) {
                  previous[12] = 1;
                  tail[12] = 2;
               } else if (current[3] == previous[3]) {
                  previous[12] = 3;
                  tail[12] = 1;
               }
         }
      }

   }

   /**
    * Re-spaces every segment exactly 13 positions behind the head; for example, a head at 200 puts
    * segment 3 at 161.
    */
   public void alignSegments() {
      int count = this.segments.size();
      short[] head = (short[])this.segments.elementAt(0);

      for(int i = 1; i < count; ++i) {
         short[] segment = (short[])this.segments.elementAt(i);
         segment[6] = (short)(head[6] - 13 * i);
      }

   }

   /**
    * Walking from index toward the head, sets each segment 13 positions ahead of the one behind
    * it. It stops at the first marked segment or after the head. Called with the last index it
    * does nothing, since no segment lies behind.
    */
   public void propagateGap(int index) {
      if (index == this.segments.size() - 1) {
         return;
      } else {
         for(int i = index; i >= 0; --i) {
            short[] segment = (short[])this.segments.elementAt(i);
            short[] next = (short[])this.segments.elementAt(i + 1);
            if (segment[12] != 0) {
               return;
            }

            segment[6] = (short)(next[6] + 13);
         }

      }
   }

   /**
    * update calls this only while handling the head, so one speed applies to the whole chain for
    * the tick.
    */
   public void setSpeedAll(int speed) {
      int count = this.segments.size();

      for(int i = 0; i < count; ++i) {
         short[] segment = (short[])this.segments.elementAt(i);
         segment[4] = (short)speed;
      }

   }

   /**
    * Copies the colour of the segment at index to up to length - 1 neighbours on each side, never
    * to the last segment. It stops right after recolouring a marked segment. With length 2 it
    * makes a run of three.
    */
   public void spreadGroup(int index, int length) {
      int count = this.segments.size();
      short[] source = (short[])this.segments.elementAt(index);

      for(int i = 1; i < length; ++i) {
         short[] neighbour;
         if (index + i < count - 1) {
            neighbour = (short[])this.segments.elementAt(index + i);
            neighbour[3] = source[3];
            if (neighbour[12] != 0) {
               return;
            }
         }

         if (index - i >= 0) {
            neighbour = (short[])this.segments.elementAt(index - i);
            neighbour[3] = source[3];
            if (neighbour[12] != 0) {
               return;
            }
         }
      }

   }

   /**
    * Goes straight to eraseSegment, so the position-20 rule and the bonus apply the same way.
    */
   public void removeSegmentAt(int index, int unused) {
      int count = this.segments.size();
      short[] segment = (short[])this.segments.elementAt(index);
      this.eraseSegment(index);
   }

   /**
    * Turns the step from point 1 to point 2 into a code from 0 to 7. Horizontal steps give 2 with
    * x falling and 3 with x rising; vertical steps give 0 with y falling and 1 with y rising.
    * Diagonals give 7, 5, 6 and 4, and equal points give -1.
    */
   public byte directionBetween(int x1, int y1, int x2, int y2) {
      if (y1 == y2 && x1 > x2) {
         return 2;
      } else if (y1 == y2 && x1 < x2) {
         return 3;
      } else if (x1 == x2 && y1 > y2) {
         return 0;
      } else if (x1 == x2 && y1 < y2) {
         return 1;
      } else if (x1 < x2 && y1 > y2) {
         return 7;
      } else if (x1 < x2 && y1 < y2) {
         return 5;
      } else if (x1 > x2 && y1 > y2) {
         return 6;
      } else {
         return (byte)(x1 > x2 && y1 < y2 ? 4 : -1);
      }
   }

   /**
    * Sets a segment's frame from the direction between its path point and the point 10 positions
    * ahead (direction 0) or behind (1). Both checks run whatever the direction, so a segment
    * within 10 positions of either end keeps its last frame.
    */
   public void moveAlongPath(short[] segment, int direction) {
      short x1 = 0;
      short y1 = 0;
      short x2 = 0;
      short y2 = 0;
      if ((segment[6] + 10) * 2 + 1 >= this.pathCoords.length) {
         return;
      } else if ((segment[6] - 10) * 2 + 1 < 0) {
         return;
      } else {
         switch(direction) {
            case 0:
               x1 = this.pathCoords[segment[6] * 2];
               y1 = this.pathCoords[segment[6] * 2 + 1];
               x2 = this.pathCoords[(segment[6] + 10) * 2];
               y2 = this.pathCoords[(segment[6] + 10) * 2 + 1];
               break;
            case 1:
               x1 = this.pathCoords[segment[6] * 2];
               y1 = this.pathCoords[segment[6] * 2 + 1];
               x2 = this.pathCoords[(segment[6] - 10) * 2];
               y2 = this.pathCoords[(segment[6] - 10) * 2 + 1];
         }

         // Balls use a 10-frame cycle. The direction decides both the block (0 to 9 for horizontal
         // steps, 10 to 19 otherwise) and whether frame numbers rise or fall; index 10 keeps each
         // ball's own place in it.
         if (segment[2] == 0) {
            this.data = null;
            if (y1 == y2 && x1 < x2) {
               this.data = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
            } else if (y1 == y2 && x1 > x2) {
               this.data = new byte[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
            } else if (x1 == x2 && y1 > y2) {
               this.data = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
            } else if (x1 == x2 && y1 < y2) {
               this.data = new byte[]{19, 18, 17, 16, 15, 14, 13, 12, 11, 10};
            } else if (x1 < x2 && y1 > y2) {
               this.data = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
            } else if (x1 < x2 && y1 < y2) {
               this.data = new byte[]{19, 18, 17, 16, 15, 14, 13, 12, 11, 10};
            } else if (x1 > x2 && y1 > y2) {
               this.data = new byte[]{19, 18, 17, 16, 15, 14, 13, 12, 11, 10};
            } else if (x1 > x2 && y1 < y2) {
               this.data = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
            }

            if (this.data != null) {
               segment[7] = (short)this.data[segment[10]];
               // The frame is read before stepping. The cycle advances only while the ball moves
               // (speed not 0) and is not in state 3, and it wraps after 10 frames.
               if (segment[4] != 0 && segment[8] != 3 && ++segment[10] >= this.data.length) {
                  segment[10] = 0;
               }
            }
         } else {
            // The tail uses a 4-frame back-and-forth cycle over spriteRects and sets dirSign, the
            // transform that render passes to drawSprite.
            this.data = null;
            if (y1 == y2 && x1 < x2) {
               this.data = new byte[]{6, 7, 8, 7};
               this.dirSign = 0;
            } else if (y1 == y2 && x1 > x2) {
               this.data = new byte[]{8, 7, 6, 7};
               this.dirSign = 1;
            } else if (x1 == x2 && y1 > y2) {
               this.data = new byte[]{0, 1, 2, 1};
               this.dirSign = 0;
            } else if (x1 == x2 && y1 < y2) {
               this.data = new byte[]{2, 1, 0, 1};
               this.dirSign = 2;
            } else if (x1 < x2 && y1 > y2) {
               this.data = new byte[]{3, 4, 5, 4};
               this.dirSign = 0;
            } else if (x1 < x2 && y1 < y2) {
               this.data = new byte[]{3, 4, 5, 4};
               this.dirSign = 2;
            } else if (x1 > x2 && y1 < y2) {
               this.data = new byte[]{3, 4, 5, 4};
               this.dirSign = 3;
            } else if (x1 > x2 && y1 > y2) {
               this.data = new byte[]{3, 4, 5, 4};
               this.dirSign = 1;
            }

            if (this.data != null) {
               // Unlike the balls, the shared dirIndex is stepped before the frame is read.
               if (segment[4] != 0 && segment[8] != 3 && ++this.dirIndex >= this.data.length) {
                  this.dirIndex = 0;
               }

               segment[7] = (short)this.data[this.dirIndex];
            }
         }

      }
   }

   /**
    * Counts calls. On the first call after 400 it clears every item and, when at least 10 segments
    * exist, puts one random power-up on a random segment and restarts the count. With fewer than
    * 10 the count is not reset, so every later call clears the items and tries again.
    */
   public void spawnPowerUp() {
      ++this.tickCounter;
      if (this.tickCounter > 400) {
         this.clearPowerUps();
         int count = this.segments.size();
         if (count < 10) {
            return;
         } else {
            int index = this.game.randomInt(count - 1);
            short[] segment = (short[])this.segments.elementAt(index);
            segment[5] = (short)this.powerUpTypes[this.game.randomInt(this.powerUpTypes.length)];
            this.tickCounter = 0;
         }
      }
   }

   /**
    * Draws each item as column type × 14 of image 115, where type is the item's position in
    * powerUpTypes, so values missing from that table draw nothing. spriteIndex % 6 / 3 == 0 makes
    * items blink: shown for spriteIndex 0 to 2 of every six and hidden for 3 to 5.
    */
   public void drawPowerUps() {
      int count = this.segments.size();

      for(int i = 0; i < count; ++i) {
         short[] segment = (short[])this.segments.elementAt(i);
         if (segment[5] != -1) {
            for(int type = 0; type < this.powerUpTypes.length; ++type) {
               if (this.powerUpTypes[type] == segment[5] && this.game.spriteIndex % 6 / 3 == 0) {
                  SpriteRenderer.addImageRegion(115, segment[0] - 7, segment[1] - 7, type * 14, 0, 14, 14, 20, (byte)0, segment[9]);
               }
            }
         }
      }

   }

   /**
    * Sets every segment's item to -1, the value drawPowerUps and eraseSegment treat as no item.
    */
   public void clearPowerUps() {
      int count = this.segments.size();

      for(int i = 0; i < count; ++i) {
         short[] segment = (short[])this.segments.elementAt(i);
         segment[5] = -1;
      }

   }
}
