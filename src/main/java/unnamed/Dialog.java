/*
 * Shows one modal message box at a time. A textMode box is a short centred notice that closes by
 * itself; otherwise a bottom box reveals its text two characters per paint, two lines per page,
 * and may end with a row of options. show raises the engine's blackoutLock and blackoutDepth
 * counters, and update lowers them when the box closes. Paging is split between the two methods:
 * paint advances textPos and stops at a full page or the end of the text, and update, on key 4,
 * resumes from that point or closes the box. If options were given, the chosen index goes to the
 * engine's menuIndex on close.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Dialog {
   public GameEngine core;
   private boolean active;
   public int x;
   public int y;
   private String text;
   private String options;
   private Vector optionList = new Vector();
   private int selected;
   /**
    * Index in text where the current page starts; characters before it only change colour and are
    * not drawn.
    */
   private int cursor;
   /**
    * How far the text has been revealed; paint draws characters up to this index.
    */
   private int textPos;
   private boolean textMode;
   private boolean revealing;
   /**
    * Counts updates while open and drives the bobbing of the continue marker.
    */
   private int tick;
   private int frames;
   private int width;
   private int height;

   public Dialog(GameEngine core) {
      this.core = core;
   }

   public final boolean isDismissed() {
      return !this.active;
   }

   public final void show(String speaker, String message, String options, boolean textMode) {
      // A second show while one is open is ignored, which keeps the blackoutLock and blackoutDepth
      // increments matched one-to-one with the decrements in update.
      if(!this.active) {
         ++this.core.blackoutLock;
         ++this.core.blackoutDepth;
         StringBuffer buffer = new StringBuffer();
         if(speaker != null) {
            // The speaker prefix is wrapped in parentheses, which paint treats as highlight-colour
            // on and off.
            buffer.append('(').append(speaker).append('：').append(')');
         }

         if(message.length() > 0) {
            buffer.append(message);
         }

         this.text = buffer.toString();
         this.options = options;
         this.textMode = textMode;
         // revealing is true while text is still being revealed and false while waiting for a key;
         // paint flips it.
         this.revealing = true;
         this.active = true;
         this.frames = 0;
         this.cursor = this.textPos = 0;
         if(textMode) {
            // textMode sizes a single 20-pixel-high box to the message width and centres it on the
            // 176x220 screen, with the whole message already revealed.
            this.width = GameUtil.textWidth(message) + 4;
            this.height = 20;
            this.x = (176 - this.width) / 2;
            this.y = (220 - this.height) / 2;
            this.textPos = message.length();
         } else {
            // Otherwise the box is a fixed 168x36 strip 4 pixels from the left and bottom edges.
            this.width = 168;
            this.height = 36;
            this.x = 4;
            this.y = 220 - this.height - 4;
         }

         if(options != null) {
            this.selected = 0;
            this.optionList.removeAllElements();
            int start = 0;

            // options are separated by '|'
            for(int end = 0; end < options.length(); ++end) {
               if(options.charAt(end) == 124) {
                  this.optionList.addElement(options.substring(start, end));
                  start = end + 1;
               }
            }

            // The part after the last separator is always added, so "A|B|" gives three options,
            // the last one empty.
            this.optionList.addElement(options.substring(start, options.length()));
         }

      }
   }

   public final void update() {
      if(this.active) {
         int finished = 0;
         if(this.textMode) {
            // A textMode box ignores keys and closes on the 17th update after show.
            if(++this.frames > 16) {
               finished = 1;
            }
         } else if(!this.revealing) {
            if(KeyInput.isPressed(4)) {
               this.revealing = true;
               // The next page starts where paint stopped; if that is the end of the text, this
               // same key press closes the box.
               this.cursor = this.textPos;
               if(this.textPos == this.text.length()) {
                  finished = 1;
               }

               KeyInput.consume();
            }

            if(this.options != null) {
               // Keys 3 and 1 move the option highlight down and up, clamped to the first and last
               // option.
               if(KeyInput.isPressed(3)) {
                  --this.selected;
                  if(this.selected < 0) {
                     this.selected = 0;
                  }

                  KeyInput.consume();
               }

               if(KeyInput.isPressed(1)) {
                  ++this.selected;
                  if(this.selected >= this.optionList.size()) {
                     this.selected = this.optionList.size() - 1;
                  }

                  KeyInput.consume();
               }
            }
         }

         if(finished != 0) {
            if(this.options != null) {
               this.core.menuIndex = this.selected;
            }

            this.active = false;
            --this.core.blackoutLock;
            --this.core.blackoutDepth;
         }

         ++this.tick;
      }
   }

   public final void paint(Graphics g) {
      if(this.active) {
         GameUtil.drawBox(g, this.x, this.y, this.width, this.height, 2);
         int lines = 0;
         int drawX = this.x;
         int drawY = this.y;
         g.setColor(16777215);
         if(!this.textMode) {
            Sprite ascii = DataStore.getResource("ascii");
            drawX += 3;
            int index = 0;

            while(true) {
               scan: {
                  if(index < this.textPos) {
                     char ch;
                     // Colour changes are applied even before the cursor, so a highlight opened on
                     // an earlier page carries over.
                     if((ch = this.text.charAt(index)) == 40) {
                        g.setColor(16773250);
                     } else if(ch == 41) {
                        g.setColor(16777215);
                     } else if(ch == 124 && index >= this.cursor) {
                        drawX += this.width;
                     } else if(ch != 34 && index >= this.cursor) {
                        // Wraps when the pen passes width minus 19 from the left edge; a wrap that
                        // would start a third line ends the page instead.
                        if(drawX - this.x > this.width - 16 - 3) {
                           ++lines;
                           // the box holds two lines; stop and wait for a key
                           if(lines >= 2) {
                              this.textPos = index;
                              this.revealing = false;
                              break scan;
                           }

                           drawX = this.x + 3;
                           drawY += 18;
                        }

                        // Characters above 255 use the device font at 16 pixels wide; others are
                        // ascii sprite frames at 8 pixels, offset by 33, and the clip is reset
                        // after each one.
                        if(ch > 255) {
                           g.drawChar(ch, drawX, drawY + 0, 0);
                           drawX += 16;
                        } else {
                           ascii.drawFrame(g, ch - 33, drawX, drawY + 1);
                           g.setClip(0, 0, 176, 220);
                           drawX += 8;
                        }
                     }

                     ++index;
                     continue;
                  }
               }

               if(!this.revealing) {
                  if(this.options == null) {
                     // With no options, a waiting box shows the flag marker, whose y moves through
                     // 211 to 214 as tick advances.
                     DataStore.getResource("flag").drawFrame(g, 11, 83, 211 + this.tick % 4);
                     break;
                  }

                  // Options are drawn on the row below the last text line, and the selected one
                  // gets a filled background 8 pixels wider than its text.
                  drawY += 18;
                  int optionX = this.x + 3;

                  for(int i = 0; i < this.optionList.size(); ++i) {
                     String option;
                     int optionWidth = GameUtil.textWidth(option = (String)this.optionList.elementAt(i));
                     if(i == this.selected) {
                        g.setColor(9530440);
                        g.fillRect(optionX, drawY, optionWidth + 8, 18);
                     }

                     g.setColor(16777215);
                     g.drawString(option, optionX + 4, drawY + 0, 0);
                     optionX += optionWidth + 8;
                  }
                  break;
               }

               // reveal two more characters each frame
               int length = this.text.length();
               if(this.textPos < length) {
                  this.textPos += 2;
                  if(this.textPos >= length) {
                     this.textPos = length;
                  }
                  break;
               }

               // Text fully revealed: the box waits for a key from the next paint on.
               this.revealing = false;
               break;
            }
         } else {
            GameUtil.drawWrappedText(this.text, 0, 0, 0, g, drawX + 2, drawY + 1);
         }

         GameUtil.drawBorder(g, this.x, this.y, this.width, this.height, 2);
      }
   }
}
