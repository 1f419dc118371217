import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameEngine implements GameListener {
   public static int screenState;
   public static boolean active;
   static int subState;
   static int cameraX2;
   static int actCount;
   public static int maxCameraX;
   public static int maxCameraY;
   public static int jumpHeight;
   public static int gravity;
   public static int cursorA;
   public static int bounceCount;
   static int cameraMode;
   public static int currentLevel = -1;
   public static int cheatMessageTimer = 0;
   static boolean[] stateFlags = new boolean[20];
   static Player activeMusic = null;
   static Image backgroundImage;
   static Graphics cachedGraphics;
   public static int displayMode;
   public static int optionCount;
   public static String statusText;
   public static int[] itemFlags;
   public static int cameraMaxX;
   public static int scrollOffset;
   public static int bonusTimer;
   public static int bossHealth;
   static Panel leftPanel;
   static Panel bottomTileLayer;
   static int groupIndex;
   public static int groupCount;
   public static int[] levelValues;
   public static boolean drawSuppressed;
   public static int activityCounter;
   public static int commandArg;
   public static int dialogTextHeight;
   public static int animTick;
   public static int animStep;
   public static int frameIndex;
   public static int tickCount;
   static int lineCount;
   int instanceCounter = 0;
   public static int animCount;
   static int loopCount;
   public int pageIndex = 0;
   static int queueSize;
   public static int hitCount;
   public static Sprite activeBlocker;
   public static boolean needsRedraw;
   static boolean soundOn;
   public static short[][] objectStates;
   /**
    * 1 marks an object whose state bit 4 was set when a checkpoint was saved.
    */
   public static byte[] savedObjectFlags;
   public static short[][] extraStates;
   static int[] pendingLevelData;
   static int[] checkpointData;
   static int checkpointLevel;
   static int checkpointCounter;
   static int pendingPosition;
   static int lastLoadedMusic;
   static int lastStopped;
   static boolean hoverA;
   static boolean hoverB;
   static boolean helpOpen;
   static long lastActionTime;
   static int buttonHeight;
   static int buttonWidth;
   static int buttonY;
   static int itemHeight;
   static int itemWidth;
   static int itemX;
   static int itemY;
   static int iconBaseY;
   static int pendingSelection;
   static boolean actionTaken;
   static int bitState;
   static int iconOffsetX;
   static int iconOffsetY;
   static boolean cutsceneActive;
   static boolean bottomItemHovered;
   /**
    * Per node: [0] id, [1] 0 for a path start, [2] a value copied into the path, [3] and [4]
    * position, [5] successor id (an index after linking), with -1 for none.
    */
   static int[][] pathNodes;
   static int pathNodeCount;
   public static int[][] regions;
   public static int regionCount;
   public static String inputBuffer;
   public static int[] enteredDigits;
   public static boolean inputComplete;
   /**
    * One bit per entry of cheatCodes, read by isUnlocked.
    */
   public static int hudFlashTimer;
   public static int digitCount;
   public static final String[] cheatCodes;
   public static boolean bossIntroDone;
   static boolean bossRetreat;

   /**
    * Strict comparisons, so a point on the edge is outside. The rectangle is given as x, y, width,
    * height, whereas isInsideRect is called here with opposite corners.
    */
   private static boolean isPointInRect(int var0, int var1, int var2, int var3, int var4, int var5) {
      if(var0 > var2 && var0 < var2 + var4 && var1 > var3 && var1 < var3 + var5) {
         return true;
      }
      return false;
   }

   private void processInput() {
      if(screenState == 20) {
         return;
      }

      if(isPointInRect(lastLoadedMusic, lastStopped, 0, buttonY, buttonWidth, buttonHeight)) {
         iconOffsetX = 1;
      } else if(isPointInRect(lastLoadedMusic, lastStopped, 400 - buttonWidth, buttonY, buttonWidth, buttonHeight)) {
         iconOffsetY = 1;
      } else {
         iconOffsetX = 0;
         iconOffsetY = 0;
      }

      // Reset for every event. Only the soft button handling below sets it, and states 14 and 15
      // read it.
      actionTaken = false;
      // Once the boss intro is done in state 13, the soft buttons are ignored.
      if(screenState != 13 || !bossIntroDone) {
         if(hoverA || hoverB) {
            if(isPointInRect(lastLoadedMusic, lastStopped, 0, buttonY, buttonWidth, buttonHeight)) {
               if(screenState != 6 && screenState != 11 && screenState != 7 && screenState != 10 && screenState != 21 && screenState != 23) {
                  bitState = 1;
               }
            } else if(isPointInRect(lastLoadedMusic, lastStopped, 400 - buttonWidth, buttonY, buttonWidth, buttonHeight)) {
               if(screenState != 11 || screenState != 13) {
                  bitState = 2;
               }
            } else {
               // bitState changes only while hoverA or hoverB is set, so otherwise it keeps its
               // last value.
               bitState = 0;
            }
         }

         if(helpOpen && !drawSuppressed) {
            if(bitState == 1) {
               actionTaken = true;
               clearKeys();
               handleCommand(-6);
               iconOffsetX = 0;
               iconOffsetY = 0;
               updateKeyState();
            } else if(bitState == 2) {
               actionTaken = true;
               clearKeys();
               if(screenState != 13) {
                  handleCommand(-7);
               }

               updateKeyState();
               iconOffsetY = 0;
               iconOffsetX = 0;
            }
         }
      }

      if(hoverB) {
         pendingSelection = -1;
      }

      if(drawSuppressed) {
         if(activityCounter == 0) {
            if(helpOpen) {
               actionTaken = true;
               clearKeys();
               handleCommand(-6);
               updateKeyState();
               return;
            }
         } else if(activityCounter == 1) {
            if(!hoverA) {
               pendingSelection = commandArg;
            }

            if(hoverA || hoverB) {
               int top = 0;
               int boxHeight = dialogTextHeight + 40;
               boxHeight += 112;
               // This always gives 64, whatever dialogTextHeight is. With dialogTextHeight 40,
               // boxHeight is 192 and textY = 120 - 96 + 20 + 20 = 64. buttonTop is therefore 120
               // + dialogTextHeight / 2, and the two buttons sit 40 px apart below it.
               int textY = 120 - (boxHeight >> 1) + 20 + (dialogTextHeight >> 1);
               int buttonTop = textY + ((dialogTextHeight >> 1) + 16 + 40);
               int[][] rs = new int[2][4];
               activeBlocker.getFrameBounds(rs[0], 18, 0, GameEngine.screenWidth() >> 1, buttonTop - 10, 0);
               rs[1][0] = rs[0][0];
               rs[1][1] = rs[0][1] + 40;
               rs[1][2] = rs[0][2];
               rs[1][3] = rs[0][3] + 40;
               if(helpOpen) {
                  if(isInsideRect(lastLoadedMusic, lastStopped, rs[0][0], rs[0][1], rs[0][2], rs[0][3]) || isInsideRect(lastLoadedMusic, lastStopped, rs[1][0], rs[1][1], rs[1][2], rs[1][3])) {
                     handleCommand(-5);
                     updateKeyState();
                     return;
                  }
               } else if(isInsideRect(lastLoadedMusic, lastStopped, rs[0][0], rs[0][1], rs[0][2], rs[0][3])) {
                  if(commandArg != 1) {
                     needsRedraw = true;
                  }

                  commandArg = 1;
               } else {
                  if(!isInsideRect(lastLoadedMusic, lastStopped, rs[1][0], rs[1][1], rs[1][2], rs[1][3])) {
                     clearKeys();
                     return;
                  }

                  if(commandArg != 0) {
                     needsRedraw = true;
                  }

                  commandArg = 0;
               }
            }
         }
      } else {
         switch(screenState) {
         case 1:
            return;
         case 2:
            return;
         case 3:
         case 5:
         case 24:
            if(helpOpen) {
               handleCommand(53);
               updateKeyState();
               return;
            }
            break;
         case 4:
            return;
         case 6:
         case 11:
            {
               if(!hoverA) {
                  pendingSelection = cameraMaxX;
               }

               // The list is centred on the number of visible rows, the smaller of bonusTimer and
               // bossHealth, with rows 40 px apart. For 5 rows, top is 124 - 80 = 44. At least one
               // row must be visible, because rs[0] is written unconditionally.
               int top = 124 - ((bonusTimer < bossHealth ? bonusTimer : bossHealth) - 1) * 20;
               int[][] rs = new int[bonusTimer < bossHealth ? bonusTimer : bossHealth][4];
               activeBlocker.getFrameBounds(rs[0], 9, 0, GameEngine.screenWidth() >> 1, top - 10, 0);

               for(int row = 1; row < rs.length; ++row) {
                  rs[row][0] = rs[row - 1][0];
                  rs[row][1] = rs[row - 1][1] + 40;
                  rs[row][2] = rs[row - 1][2];
                  rs[row][3] = rs[row - 1][3] + 40;
               }

               if(!hoverA && !hoverB) {
                  break;
               }

               if(isInsideRect(lastLoadedMusic, lastStopped, itemX, itemY, itemX + itemWidth, itemY + itemHeight)) {
                  cutsceneActive = true;
                  needsRedraw = true;
               } else if(isInsideRect(lastLoadedMusic, lastStopped, itemX, iconBaseY, itemX + itemWidth, iconBaseY + itemHeight)) {
                  bottomItemHovered = true;
                  needsRedraw = true;
               } else {
                  cutsceneActive = false;
                  bottomItemHovered = false;
               }

               if(helpOpen) {
                  cutsceneActive = false;
                  bottomItemHovered = false;

                  for(int row = 0; row < rs.length; ++row) {
                     if(isInsideRect(lastLoadedMusic, lastStopped, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                        // Releasing on the row that is already selected confirms it with -5.
                        // Releasing on any other row only requests a redraw.
                        if(cameraMaxX == scrollOffset + row && cameraMaxX == scrollOffset + row) {
                           handleCommand(-5);
                           updateKeyState();
                           cameraMaxX = scrollOffset + row;
                        }

                        needsRedraw = true;
                        return;
                     }
                  }

                  // The up and down item areas act only when there are more entries than visible
                  // rows.
                  if(bossHealth < bonusTimer) {
                     int[][] arrows = new int[2][4];
                     leftPanel.sprite.getFrameBounds(arrows[0], 30, 0, GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) - 70, 0);
                     bottomTileLayer.sprite.getFrameBounds(arrows[1], 27, 0, GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) + 70, 0);
                     if(isInsideRect(lastLoadedMusic, lastStopped, itemX, itemY, itemX + itemWidth, itemY + itemHeight)) {
                        actionTaken = true;
                        clearKeys();
                        handleCommand(-1);
                        updateKeyState();
                        needsRedraw = true;
                        return;
                     }

                     if(isInsideRect(lastLoadedMusic, lastStopped, itemX, iconBaseY, itemX + itemWidth, iconBaseY + itemHeight)) {
                        actionTaken = true;
                        clearKeys();
                        handleCommand(-2);
                        updateKeyState();
                        needsRedraw = true;
                        return;
                     }
                  }
                  break;
               }

               for(int row = 0; row < rs.length; ++row) {
                  if(isInsideRect(lastLoadedMusic, lastStopped, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                     // Entries with bit 31 set in itemFlags are never selected by touch, though
                     // touching them still ends handling.
                     if((itemFlags[scrollOffset + row] & Integer.MIN_VALUE) != Integer.MIN_VALUE && cameraMaxX != scrollOffset + row) {
                        cameraMaxX = scrollOffset + row;
                        needsRedraw = true;
                     }
                     return;
                  }
               }

               // dragging above or below the list scrolls it, at most once per 150 ms
               if(bossHealth < bonusTimer && rs[0][1] < pendingPosition && rs[rs.length - 1][3] > pendingPosition) {
                  int[][] arrows;
                  (arrows = new int[2][4])[0][0] = 142;
                  arrows[0][1] = 32;
                  arrows[0][2] = 185;
                  arrows[0][3] = 57;
                  arrows[1][0] = 139;
                  arrows[1][1] = 90;
                  arrows[1][2] = 178;
                  arrows[1][3] = 214;
                  if(isInsideRect(lastLoadedMusic, lastStopped, arrows[0][0], arrows[0][1], arrows[0][2], arrows[0][3])) {
                     return;
                  }

                  if(isInsideRect(lastLoadedMusic, lastStopped, arrows[1][0], arrows[1][1], arrows[1][2], arrows[1][3])) {
                     return;
                  }

                  if(rs[0][1] > lastStopped) {
                     if(System.currentTimeMillis() - lastActionTime > 150L) {
                        actionTaken = true;
                        clearKeys();
                        handleCommand(-1);
                        updateKeyState();
                        needsRedraw = true;
                        lastActionTime = System.currentTimeMillis();
                        return;
                     }
                     break;
                  }

                  if(rs[rs.length - 1][3] < lastStopped && System.currentTimeMillis() - lastActionTime > 150L) {
                     actionTaken = true;
                     clearKeys();
                     handleCommand(-2);
                     updateKeyState();
                     needsRedraw = true;
                     lastActionTime = System.currentTimeMillis();
                     return;
                  }
               }
               break;
            }
         case 7:
            {
               // pendingSelection keeps the row that was highlighted before this event, since it
               // is refreshed only when hoverA is off. A release therefore fires only on a row
               // that was already highlighted, and landing on a new row just highlights it.
               if(!hoverA) {
                  pendingSelection = hitCount;
               }

               int[][] rs = new int[2][4];
               int lastRow = 1;
               int unusedRow = 0;
               // Only one row is offered when optionCount is 11 or there is no selection.
               if(optionCount == 11 || !hasSelection()) {
                  lastRow = 0;
               }

               int[] firstRow = new int[4];
               activeBlocker.getFrameBounds(firstRow, 9, 0, GameEngine.screenWidth() >> 1, GameListener.rowY[0] - 12, 0);

               for(int row = 0; row <= lastRow; ++row) {
                  rs[row][0] = firstRow[0];
                  rs[row][1] = firstRow[1] + row * 40;
                  rs[row][2] = firstRow[2];
                  rs[row][3] = firstRow[3] + row * 40;
               }

               for(int row = 0; row <= lastRow; ++row) {
                  if((hoverA || hoverB) && isInsideRect(lastLoadedMusic, lastStopped, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                     if(hitCount != row) {
                        hitCount = row;
                        needsRedraw = true;
                     }

                     if(helpOpen && pendingSelection == hitCount) {
                        // Row 1 sends 53 and row 0 sends 52.
                        if(row == 1) {
                           clearKeys();
                           handleCommand(53);
                           updateKeyState();
                           return;
                        }

                        clearKeys();
                        handleCommand(52);
                        updateKeyState();
                     }
                  }
               }
               break;
            }
         case 10:
         case 21:
            {
               if(!hoverA) {
                  pendingSelection = cameraMaxX;
               }

               // "- -10" adds 10, so the list is centred 10 px below mid-screen.
               int top = (GameEngine.screenHeight() >> 1) - -10 - ((bonusTimer < bossHealth ? bonusTimer : bossHealth) - 1) * 20;
               int[][] rs = new int[bonusTimer < bossHealth ? bonusTimer : bossHealth][4];
               activeBlocker.getFrameBounds(rs[0], 9, 0, GameEngine.screenWidth() >> 1, top - 10, 0);

               for(int row = 1; row < rs.length; ++row) {
                  rs[row][0] = rs[row - 1][0];
                  rs[row][1] = rs[row - 1][1] + 40 + 0;
                  rs[row][2] = rs[row - 1][2];
                  rs[row][3] = rs[row - 1][3] + 40 + 0;
               }

               if(!hoverA && !hoverB) {
                  break;
               }

               if(helpOpen) {
                  for(int row = 0; row < rs.length; ++row) {
                     if(isInsideRect(lastLoadedMusic, lastStopped, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                        if(pendingSelection == scrollOffset + row && cameraMaxX == scrollOffset + row) {
                           handleCommand(-5);
                           updateKeyState();
                           return;
                        }

                        if(cameraMaxX != scrollOffset + row) {
                           cameraMaxX = scrollOffset + row;
                           needsRedraw = true;
                        }

                        return;
                     }
                  }
                  break;
               }

               for(int row = 0; row < rs.length; ++row) {
                  if(isInsideRect(lastLoadedMusic, lastStopped, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                     if((itemFlags[scrollOffset + row] & Integer.MIN_VALUE) != Integer.MIN_VALUE && cameraMaxX != scrollOffset + row) {
                        cameraMaxX = scrollOffset + row;
                        needsRedraw = true;
                     }
                     return;
                  }
               }

               int unusedTab = 0;
               // At most three tabs, 0..2. A groupCount outside 0..2 also gives three.
               int lastTab = groupCount <= 2 && groupCount >= 0 ? groupCount : 2;

               // group tabs along the top of the screen
               for(int tab = 0; tab <= lastTab; ++tab) {
                  // Tabs are 65 px wide with a 20 px gap, so tab 2 spans x 170 to 235 at y 10 to
                  // 35.
                  if(isPointInRect(lastLoadedMusic, lastStopped, 65 * tab + tab * 20, 10, 65, 25)) {
                     if(groupIndex != tab) {
                        groupIndex = tab;
                        // Switching group refreshes it and moves the selection back to the first
                        // entry.
                        refreshGroup();
                        cameraMaxX = 0;
                        needsRedraw = true;
                     }
                     return;
                  }
               }
               break;
            }
         case 13:
            // While bossRetreat holds, a release anywhere except the bottom 30 px continues with
            // 53.
            if(bossRetreat && helpOpen && isInsideRect(lastLoadedMusic, lastStopped, 0, 0, GameEngine.screenWidth(), GameEngine.screenHeight() - 30)) {
               clearKeys();
               handleCommand(53);
               updateKeyState();
               return;
            }
            break;
         case 14:
            // Skips handling when a soft button already consumed this event.
            if(actionTaken) {
               return;
            }

            if(hoverA) {
               clearKeys();
               handleCommand(2);
               updateKeyState();
               return;
            }
            break;
         case 15:
            if(actionTaken) {
               return;
            }

            if(helpOpen) {
               clearKeys();
               updateKeyState();
               return;
            }
            break;
         case 18:
            return;
         case 19:
            return;
         case 20:
            return;
         case 22:
            return;
         case 23:
            {
               // Unlike the other lists, this one refreshes pendingSelection on every event. A
               // release on the selected row therefore always confirms, and a release elsewhere
               // selects that row.
               pendingSelection = cameraMaxX;
               int top = 180 - ((bonusTimer < bossHealth ? bonusTimer : bossHealth) - 1) * 20;
               int[][] rs = new int[bonusTimer < bossHealth ? bonusTimer : bossHealth][4];
               activeBlocker.getFrameBounds(rs[0], 9, 0, GameEngine.screenWidth() >> 1, top - 10, 0);

               for(int row = 1; row < rs.length; ++row) {
                  rs[row][0] = rs[row - 1][0];
                  rs[row][1] = rs[row - 1][1] + 40;
                  rs[row][2] = rs[row - 1][2];
                  rs[row][3] = rs[row - 1][3] + 40;
               }

               if(helpOpen) {
                  for(int row = 0; row < rs.length; ++row) {
                     if(isInsideRect(lastLoadedMusic, lastStopped, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                        if(pendingSelection == scrollOffset + row && cameraMaxX == scrollOffset + row) {
                           handleCommand(-5);
                           updateKeyState();
                           return;
                        }

                        if(cameraMaxX != scrollOffset + row) {
                           cameraMaxX = scrollOffset + row;
                           needsRedraw = true;
                        }

                        return;
                     }
                  }
                  break;
               }

               for(int row = 0; row < rs.length; ++row) {
                  if(isInsideRect(lastLoadedMusic, lastStopped, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                     if((itemFlags[scrollOffset + row] & Integer.MIN_VALUE) != Integer.MIN_VALUE && cameraMaxX != scrollOffset + row) {
                        cameraMaxX = scrollOffset + row;
                        needsRedraw = true;
                     }
                     return;
                  }
               }
               break;
            }
         case 25:
            return;
         default:
            {
               (new StringBuffer()).append("State [").append(screenState).append("] is undefined.");
               break;
            }
         }
      }
   }

   private static void addPathNode(int[] node) {
      if(pathNodes == null) {
         // Allocated lazily. Nodes beyond 600 are silently dropped.
         pathNodes = new int[600][];
         pathNodeCount = 0;
      }

      if(pathNodeCount < pathNodes.length) {
         pathNodes[pathNodeCount++] = node;
      }
   }

   // turns the collected path nodes into path arrays: header, points, headings, node types
   private static void buildPaths() {
      linkPathNodes();

      for(int node = 0; node < pathNodeCount; ++node) {
         if(pathNodes[node][1] == 0) {
            int length = 0;

            // Counts the successors of the head by following the links, so the links must not form
            // a cycle or this never ends. A successor id that linkPathNodes could not resolve
            // became -1 and ends the chain there.
            for(int next = node; pathNodes[next][5] != -1; next = pathNodes[next][5]) {
               ++length;
            }

            // The head node is not a point itself. Its successors give length points, then length
            // - 1 headings, then length - 1 node types. For length 4: points fill 6..13, headings
            // 14..16, types 17..19, and size is 20.
            int pointsEnd = 6 + length * 2 + (length - 1);
            int size = pointsEnd + (length - 1);
            Entity.paths[Entity.pathCount] = new int[size];
            int[] path = Entity.paths[Entity.pathCount];
            path[0] = pathNodes[node][2];
            path[1] = length - 1;
            int pos = 6;
            int current = pathNodes[node][5];

            for(int step = 0; step < length; ++step) {
               path[pos++] = pathNodes[current][3] << 8;
               path[pos++] = pathNodes[current][4] << 8;
               current = pathNodes[current][5];
            }

            for(int from = pathNodes[node][5]; from != -1 && pathNodes[from][5] != -1; from = pathNodes[from][5]) {
               int to;
               if((to = pathNodes[from][5]) != -1) {
                  int fromX = pathNodes[from][3];
                  int fromY = pathNodes[from][4];
                  int toX = pathNodes[to][3];
                  int toY = pathNodes[to][4];
                  // Each heading points from a node back toward the one before it (from minus to),
                  // shifted by 8 into the same fixed point as the coordinates.
                  path[pos++] = Entity.heading(fromX - toX, fromY - toY) << 8;
               }
            }

            int step;
            // Only a head with at least one successor gets bounds and advances pathCount. A lone
            // head has already been given a 4-element array, which the next path overwrites.
            if((step = pathNodes[node][5]) != -1) {
               for(; pathNodes[step][5] != -1; step = pathNodes[step][5]) {
                  path[pos++] = pathNodes[step][2];
               }

               computeBounds(Entity.pathCount);
               ++Entity.pathCount;
            }
         }
      }

      pathNodes = null;
      pathNodeCount = 0;
   }

   // replaces the id of each node's successor with its index in the node list
   private static void linkPathNodes() {
      // Must run exactly once before buildPaths walks the chains. After it, [5] holds list
      // indices, so a second run would look up indices as ids. With duplicate ids the first match
      // wins.
      for(int node = 0; node < pathNodeCount; ++node) {
         if(pathNodes[node][5] != -1) {
            int index = -1;

            for(int other = 0; other < pathNodeCount; ++other) {
               if(pathNodes[other][0] == pathNodes[node][5]) {
                  index = other;
                  break;
               }
            }

            pathNodes[node][5] = index;
         }
      }
   }

   // bounding box of a path's points, widened by 60 units (fixed point) on each side
   private static void computeBounds(int index) {
      int[] path;
      (path = Entity.paths[index])[2] = Integer.MAX_VALUE;
      path[3] = Integer.MAX_VALUE;
      // The maxima start at 0, so they never end below 0 even if every point is negative.
      path[4] = 0;
      path[5] = 0;
      int pointCount = Entity.pointCount(index);

      // Starting at 6 and stepping by 2 below pointCount * 2 + 8 visits pointCount + 1 coordinate
      // pairs.
      for(int k = 6; k < pointCount * 2 + 2 + 6; k += 2) {
         int px = path[k];
         int py = path[k + 1];
         if(px < path[2]) {
            path[2] = px;
         }

         if(px > path[4]) {
            path[4] = px;
         }

         if(py < path[3]) {
            path[3] = py;
         }

         if(py > path[5]) {
            path[5] = py;
         }
      }

      // 15360 is 60 << 8.
      path[2] -= 15360;
      path[4] += 15360;
      path[3] -= 15360;
      path[5] += 15360;
   }

   static final int findRegion(Entity entity) {
      for(int k = 0; k < regionCount; ++k) {
         // The first matching region wins, and -1 means none.
         if(Entity.contains(entity.x, entity.y, regions[k])) {
            return k;
         }
      }

      return -1;
   }

   private static int digitValue(int ch) {
      // 48 is the character '0', so '7' gives 7. A non-digit gives a value outside 0..9.
      return ch - 48;
   }

   private static void updateCheats() {
      if(inputComplete) {
         inputBuffer = "";

         // The last entered digit is left out of the string. For digits 1, 2, 3, 4 with digitCount
         // 4, the buffer becomes "123".
         for(int k = 0; k < digitCount - 1; ++k) {
            inputBuffer = (new StringBuffer()).append(inputBuffer).append(Integer.toString(enteredDigits[k])).toString();
         }

         digitCount = 0;
         inputComplete = false;
      }

      for(int k = 0; k < cheatCodes.length; ++k) {
         if(inputBuffer.equals(cheatCodes[k])) {
            // Each code toggles its own bit, so entering it again switches it off. An int holds at
            // most 32 codes.
            hudFlashTimer ^= 1 << k;
            inputBuffer = "";
            cheatMessageTimer = 1500;
         }
      }

      if(cheatMessageTimer > 0) {
         // This may go below zero. Readers only test for a value above zero.
         cheatMessageTimer -= GameEngine.frameTime;
      }
   }

   public static final boolean isUnlocked(int var0) {
      return (hudFlashTimer & 1 << var0) != 0;
   }

   private static void saveState() {
      pendingLevelData = null;
      pendingLevelData = new int[9];
      // The indices are not stored in field order, and restoreState must use the same pairing.
      pendingLevelData[0] = cameraMode;
      pendingLevelData[1] = cameraX2;
      pendingLevelData[2] = actCount;
      pendingLevelData[3] = cursorA;
      pendingLevelData[4] = bounceCount;
      pendingLevelData[6] = maxCameraX;
      pendingLevelData[8] = maxCameraY;
      pendingLevelData[5] = jumpHeight;
      pendingLevelData[7] = gravity;
   }

   private static void restoreState() {
      // Does nothing when there is no saved data, for example after clearCheckpoint.
      if(pendingLevelData != null) {
         cameraMode = pendingLevelData[0];
         cameraX2 = pendingLevelData[1];
         actCount = pendingLevelData[2];
         cursorA = pendingLevelData[3];
         bounceCount = pendingLevelData[4];
         maxCameraX = pendingLevelData[6];
         maxCameraY = pendingLevelData[8];
         jumpHeight = pendingLevelData[5];
         gravity = pendingLevelData[7];
      }
   }

   public static void saveCheckpoint(int posX, int posY) {
      checkpointLevel = currentLevel;
      checkpointData = Entity.player.snapshot();
      // If either coordinate is -1, the position from the player snapshot is kept.
      if(posX != -1 && posY != -1) {
         checkpointData[1] = posX;
         checkpointData[2] = posY;
      }

      for(int k = 0; k < 360; ++k) {
         // Marks are only ever added here, so objects flagged at an earlier checkpoint stay
         // marked.
         if(objectStates[k] != null && (objectStates[k][0] & 4) != 0) {
            savedObjectFlags[k] = 1;
         }
      }

      saveState();
      if(soundOn) {
         playSound(1, 11, false);
      }
   }

   private static void restoreCheckpoint() {
      // A checkpoint from another level is ignored entirely.
      if(checkpointLevel != currentLevel) {
         return;
      }

      if(Entity.player != null && checkpointData != null) {
         Entity.player.restore(checkpointData);
         Entity.player.stats[20] = 20000;
         Entity.player.velocity = 0;
         ((Entity)Entity.player).counter = 0;
         Entity.player.move(0, 0);
         Entity.player.slots = new byte[3][8];
      }

      if(Entity.currentObject != -1) {
         objectStates[Entity.currentObject][8] = 0;
      }

      // objects flagged after the checkpoint lose the flag again
      for(int k = 0; k < 360; ++k) {
         short[] state;
         if(objectStates[k] != null && ((state = objectStates[k])[0] & 4) != 0 && savedObjectFlags[k] == 0) {
            state[0] &= ~4;
         }
      }

      for(int k = 0; k < 10; ++k) {
         if(extraStates[k] != null) {
            extraStates[k][0] = 0;
         }
      }

      restoreState();
   }

   /**
    * checkpointLevel is kept. restoreCheckpoint then skips the player and the saved fields, but
    * still clears object flags on the same level.
    */
   private static void clearCheckpoint() {
      checkpointData = null;
      checkpointCounter = 0;
      pendingLevelData = null;
   }

}
