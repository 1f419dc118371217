/**
 * Runs the level screen. updateState performs one loading step per call, chosen by sub_state.
 */
public final class GameScreen extends GameEngine implements GameListener
{
    public static int gamePhase;
    public static boolean running;
    public static boolean inputEnabled;
    static int cameraX, cameraY, cameraWidth, cameraHeight;
    static int mapColumns, mapRows;
    public static int maxCameraX, maxCameraY;
    static Sprite activeSprite;
    public static int currentLevel = -1;
    public static int maxLevel2;
    static int frameCounter;
    public static int levelCount;
    public static int sub_state;
    public static String statusText;
    public static int tileCount;
    public static int selection;
    public static int scrollOffset;
    public static int itemCount;
    static int end_screen;
    static boolean loaded;
    public static Sprite2[] sprites;
    public static Sprite2[] layerSheets;
    public static Sprite2 playerSS;
    static Menu[] layerTiles;
    public static byte[] pack_sprite_init;
    public static long sprite_mask;
    public static int saveSlot;
    static int LEVEL_OFFSET;
    static int TILESET_OFFSET;
    static boolean stepDone;
    static byte[][] pack_ground;
    public static Sprite activeObjects[], bufferSprites[];
    /**
     * Indexed by pool slot; each entry holds that sprite's position in activeObjects, or -1 when
     * the slot is free.
     */
    public static byte collisionMap[];
    public static short cellDoor[][];
    public static byte sourceEffect[];
    public static short collisionMap2[][];
    public static int forceCount;
    public static short cellPlatform[][];
    public static int spriteCount, spriteCount2, spriteCount3;
    public static Sprite deferredSprites[];
    public static int deferredCount;
    static int count, optionCount;
    static short angleTable[];
    /**
     * Collision cells packed 2 bits each, as read by getCollision.
     */
    static byte collisionMap3[];
    public static int animFrame;
    static int pack_sprite_info[][];
    static int count2;
    public static int effectCapacity;
    public static int objectsEffect[][];
    public static int effectCount;
    static byte pack_sprite_load[];
    static boolean leader_board;
    public static int bouns_offset;
    static boolean waitUser;
    public static long timer2;
    static boolean waitInput, redraw;
   
    private void updateState()
    {
        stepDone = false;
        if (sub_state == 1)
        {
            // Cargar Assets
            createSprites();
            // This is the starting mask. Step 10 adds a bit for every type found in the level
            // data, so that step must finish before the sprite steps from 20 onward read the mask.
            sprite_mask = 34361835528L;
            // While loaded is false, maxLevel2 only ever increases.
            if (!loaded && maxLevel2 < currentLevel)
                maxLevel2 = currentLevel;
            saveRecords();

             // Cargar SpriteSet
            Sprite2.setFlag(1);
            
            if (isHidden(currentLevel))
                Sprite2.setTiming(1, 50);
            else
                Sprite2.setTiming(1, 100);            
        }
        else if (sub_state == 5)
        {
            if (playerSS == null)
            {
                openPack("/7");
                playerSS = createFont(0, 1, true, true);
            }
            closePack();
            
        }
        else if (sub_state == 7)
        {
            statusText = "OPEN Level PACK --";
            // The level pack number is LEVEL_OFFSET plus the level. Step 10 reads entry 8, step 11
            // reads entry 9, and step 12 closes the pack.
            openPack("/" + (LEVEL_OFFSET + currentLevel));
            Sprite.offset = 0;
        }
        else if (sub_state == 10)
        {
            //Cargar Nivel ahora 
            pack_sprite_init = readPack(8);
            loadSpriteData(pack_sprite_init);
            flushMenuItems();
     
        }
        else if (sub_state == 11)    
        {
            //Cargar Datos Extra
            pack_sprite_load = readPack(9);                
        }            
        else if (sub_state == 12)    
        {
            statusText = "CLOSE Level PACK --";
            closePack();
        }
        else if (sub_state == 13 )
        {
            statusText = "OPEN SPRITES PACK --";                
            openPack("/10");                
            saveSlot = 0;
        }
        else if (sub_state >= 20 && sub_state < 84)    
        {
            statusText =  "SPRITES --" + saveSlot;               
            
            // Steps 20 to 83 run 64 times, one per bit of the long mask, so sprites must have room
            // for saveSlot up to 63. Slots at 42 and above, or with a clear bit, are set to null.
            // Slot 24 with its bit set is left unchanged.
            if ((sprite_mask & (long)(1L <<saveSlot)) != 0 && saveSlot < 42)
            {
                if (saveSlot == 0 || saveSlot == 6 || 
                    saveSlot == 12 || saveSlot == 14 ||
                    saveSlot == 7)          
                    
                    sprites[saveSlot] = createFontInto(sprites[saveSlot], saveSlot, 1, false, false);                        
                else                        
                    if (saveSlot == 4)
                        sprites[saveSlot] = createFontInto(sprites[saveSlot], saveSlot, 1, true, true);
                    else if (saveSlot == 13)
                        sprites[saveSlot] = loadFont(sprites[saveSlot], saveSlot,1, false, false);
                    else if (saveSlot != 24)
                        if (saveSlot == 1 || saveSlot == 11 || saveSlot == 23 || 
                            saveSlot == 31 || saveSlot == 32 || saveSlot == 33)
                        {
                            // Hidden levels load these sheets with 2 instead of 1 and select
                            // variant 1.
                            sprites[saveSlot] = createFontInto(sprites[saveSlot], saveSlot, (isHidden(currentLevel) ? 2 : 1), false, false);
                            sprites[saveSlot].setVariant(isHidden(currentLevel) ? 1 : 0);
                        }                    
                        else if (saveSlot == 4)
                            if (isHidden(currentLevel))
                                sprites[saveSlot] = createFontInto(sprites[saveSlot], saveSlot,1, false, false);
                            else
                                sprites[saveSlot] = createFontInto(sprites[saveSlot], saveSlot,1, false, false);
                        else if (saveSlot == 15)
                            sprites[saveSlot] = createFontInto(sprites[saveSlot], saveSlot,3, false, false);
                        else if (saveSlot == 19)
                            sprites[saveSlot] = createFontInto(sprites[saveSlot], saveSlot,1, true, true);
                        else    
                            sprites[saveSlot] = createFontInto(sprites[saveSlot], saveSlot,1, false, false);
            }
            else
                sprites[saveSlot] = null;

            saveSlot++;               
        }
        else if (sub_state == 84)
        {
            statusText = "CLOSE SPRITES PACK --";
            closePack();
        }
        else if (sub_state == 98)
        {
            enableInput(true);
            waitUser = false;
            waitInput = true;
            redraw = true;
            GameMap.setVisible(true);
            leader_board = false;                
            bouns_offset = 0;                
            // The records are sorted by x once, after loading is complete.
            sortSpritesFrom(0);
                    
        }
        else if (sub_state == 99)
        {
            animFrame = 0;
            timer2  = 0;
            Assets.resetCounters();
            beginSession(-1,-1);
            int counter = 0;
            end_screen = 0;
        }            
        else if (sub_state == 87)
        {
            // Empty sheets exist from this step until step 90 replaces both of them.
            layerSheets = new Sprite2[2];
            layerSheets[1] = new Sprite2();
            layerSheets[0] = new Sprite2();
        }
        else if (sub_state == 88)
        {
            statusText = "Open TileSet PACK --";
            // The tileset pack number is TILESET_OFFSET plus the level's flags value.
            int pack = getFlags(currentLevel);
            openPack("/" + (TILESET_OFFSET + pack));
        }
        else if (sub_state == 89) 
        {
            // nothing to load in this step
        }            
        else if (sub_state == 90)
        {
            layerSheets[1] = createFont(1, isHidden(currentLevel) ? 2 : 1, false,  true);            
            layerSheets[1].setVariant(isHidden(currentLevel) ? 1 : 0);
            layerSheets[0] = createFont(0, isHidden(currentLevel) ? 2 : 1, false,  true);    
            layerSheets[0].setVariant(isHidden(currentLevel) ? 1 : 0);
        }
        else if (sub_state == 91)
        {
            statusText = "Close TileSet PACK --";
            closePack();
        }
        else if (sub_state == 92)
        {
            statusText = "OPEN Level PACK --";
            // The same level pack is opened again so step 93 can read the map entries 0 to 5 and
            // 7.
            openPack("/" + (LEVEL_OFFSET + currentLevel));
        }            
        else if (sub_state == 93)
        {
            cameraWidth  = getScreenWidth();
            // The view is 40 pixels shorter than the screen and starts at y = 20, leaving a
            // 20-pixel band at the top and at the bottom.
            cameraHeight = getScreenHeight() - 40;            
            cameraY      = 20;

            layerTiles = new Menu[3];
            Menu.setBounds(cameraWidth, cameraHeight, 20, 20);
            pack_ground = new byte[6][];  

            pack_ground[0] = readPack(0);                
            pack_ground[1] = readPack(1);                
            pack_ground[2] = readPack(2);                
            pack_ground[3] = readPack(3);                
            pack_ground[4] = readPack(4);                
            pack_ground[5] = readPack(5);                
            collisionMap3  = readPack(7);                                
        }
        else if (sub_state == 94)
        {
            closePack();
            finishLoad();
        }
        else if (sub_state == 95)
        {
            layerTiles[0] = new Menu();
            // Layer 0 is built from entries 0 to 2 and layer 1 from entries 3 to 5. Both need the
            // sheets from step 90 and the data from step 93.
            Menu.setupLayer(0, pack_ground[0], pack_ground[1], pack_ground[2], layerSheets[0], 0, 16, 1, 1);
            Menu.setOffset(0, 0, 0);

            layerTiles[1] = new Menu();
            Menu.setupLayer(1, pack_ground[3], pack_ground[4], pack_ground[5], layerSheets[1], 0, 16, 0, 0);
            Menu.setOffset(1, 0, 0);            
            
            // The map size comes from layer 1 divided by the 20-pixel cell. For 1600, that is 80
            // cells, and with a 240-wide camera maxCameraX = 1600 - 240 = 1360. A map narrower
            // than the camera gives a negative limit.
            mapColumns = Menu.getColumns(1) / 20;
            mapRows = Menu.getRows(1) / 20;
            maxCameraX = mapColumns * 20 - cameraWidth;
            maxCameraY = mapRows * 20 - cameraHeight;            

            // The raw layer data is released once both layers are built.
            pack_ground = null;
        }
        else if (sub_state == 97)
        {
            statusText = "CLOSE Level PACK --";
        }
        else
            statusText =  "load Idle";
    }    
    
    static byte findFreeSlot()
    {
        // Returns the first pool slot not in activeObjects, or -1 when all 40 are in use.
        for (byte i = 0; i < collisionMap.length; i++)
            if (collisionMap[i] == -1)
                return i;

        return -1;

    }
    
    private static void loadSpriteData(byte data [])
    {
        try
        {
            activeObjects = new Sprite[50];
            bufferSprites = new Sprite[40];
            collisionMap  = new byte[40];
            collisionMap2 = new short[10][];
             
            for (int i = 0; i < 40; i++)
            {
                if (i == 0)
                    bufferSprites[i] = new Assets();
                else
                    bufferSprites[i] = new Sprite();
                
                collisionMap[i] =  (byte)-1;
            } 
            objectsEffect = new int[effectCapacity][];
            cellDoor      = new short[360][];        
            sourceEffect  = new byte[360];            
            cellPlatform  = new short[15][];
       
            effectCount = 0;
            count = 0;
            spriteCount2 = 0;
            spriteCount = 0;
            spriteCount3 = 0;
            Sprite.lastId = -1;
            short pos = 0;
            pack_sprite_info = null;
            count2 = 0;
            int numRecords = 0;                
            // Any exception, such as a truncated record or more than 360 records, ends parsing
            // silently and keeps what was read so far.
            while (pos < data.length)
            {
                // Each record is one count byte n followed by n little-endian 16-bit values,
                // stored from inf[2]. For example, the bytes 03 05 00 10 00 20 00 give inf = {0,
                // id, 5, 16, 32}.
                numRecords = data[pos++] & 0xff;
                short inf[] = new short[numRecords + 2];
                
                for (int i = 2; i < numRecords + 2; i++)
                    inf[i] = (short)((data[pos++]&0xff) | ((data[pos++]&0xff) << 8));

                // Element 1 is the record id in file order and element 0 is a flag word: 2 means
                // spawned, and 4 means the record takes no pooled sprite.
                inf[1] = (short)count++;
                inf[0] = 0;

                if (inf[2] != 106)                    
                    cellDoor[spriteCount++] = inf;

                if (inf[2] == 19 || inf[2] == 0)
                    createSprite(inf);
                else if (inf[2] == 17)
                {
                    createSprite(inf);
                    // Types 17, 100, 101 and 105 are built at load time. Their id is then cleared
                    // to -1.
                    inf[1] = -1;                        
                }
                else
                if (inf[2] == 100 || inf[2] == 101 || inf[2] == 105)                      
                {
                    // Flag 4 leaves these records without a pooled sprite. Their cases in
                    // spawnSprite only add a trigger or an effect area.
                    inf[0] |= 4;
                    createSprite(inf);                        
                    inf[1] = -1;
                }
                else if (inf[2] == 106)            
                    collisionMap2[forceCount++] = inf; 
                else if (inf[2] == 20)
                {
                    // The position moves to the midpoint of two parameter offsets. For x = 100
                    // with offsets 0 and 40, x becomes 120.
                    inf[4] += (inf[8] + inf[10]) / 2;
                    inf[5] += (inf[9] + inf[11]) / 2;                     
                    sprite_mask |= 1L << inf[2];                        
                }
                else
                {
                    // The record expands into inf[10] extra records, each offset by the step in
                    // inf[11] and inf[12]. For x = 100, a count of 3 and a step of 30, the copies
                    // land at x = 130, 160 and 190.
                    if (inf[2] == 6 && inf.length > 7 && inf[10] > 0)  // copias mobibles
                    {
                        int cur_pos = spriteCount-1;
                        int total   = inf[10];

                        // The count is cleared before copying so that the copies carry 0 and are
                        // never expanded again.
                        inf[10] = 0;

                        for (int i = 0; i < total; i++ )
                        {
                            short copy[] = new short [inf.length];
                            int x = inf[4];
                            int y = inf[5];
                            int distx = inf[11];
                            int disty = inf[12];
                            
                            System.arraycopy(inf, 0, copy, 0, copy.length);
                            
                            copy[4] = (short)(x + distx * (1 + i));
                            copy[5] = (short)(y + disty * (1 + i));
                            copy[1] = (short)count++;
                            cellDoor[spriteCount++] = copy;                                                   
                        }
                        cellDoor[cur_pos][10] = 0;
                    }                    
                    // Java masks a long shift count to 6 bits, so without this check type 64 would
                    // set bit 0.
                    if (inf[2] < 64)
                        sprite_mask |= 1L << inf[2];
                }
            }                
        }
        catch (Exception error)
        {
        }
    }

    private static Sprite createSprite(short info[])
    {
        return spawnSprite(-1, info);
    }

    private static Sprite spawnSprite(int mapIndex, short info[])
    {
        info[0] |= 2;
        int pos = 2;
        short type       = info[pos++];
        short levelIndex = info[pos++];
        short x          = info[pos++];
        short y          = info[pos++];
        short props      = info[pos++];
        short params[] = new short[info.length - 5 - 2];

        for (int i = 0; i < params.length; i++)
            params[i] = info[pos++];

        Sprite sprite = null;

        // A type 106 record given a map index is not spawned, and its spawned flag is cleared
        // again.
        if (type == 106 && mapIndex != -1)
        {
            info[0] &= ~2;
            return null;
        }

        // flag 4 marks records that never get a pooled sprite
        if ((info[0] & 4) == 0)
        {
            byte slot = findFreeSlot();
            // Types 0 and 19 always take slot 0, the Assets instance made in loadSpriteData, which
            // the cast to Assets below depends on.
            if (type == 19 || type == 0)
                slot = 0;
            // Taking a slot does not mark it used; only registerObject writes collisionMap. A null
            // return below therefore leaves the slot free. When the pool is full, a fresh sprite
            // outside the pool is used.
            if (slot != -1)
            {
                (sprite = bufferSprites[slot]).reset();
                sprite.index = slot;
                sprite.mapIndex = (short)mapIndex;
                sprite.spriteId = info[1];
            }
        }

        // With flag 4 set, sprite stays null. Only types whose case returns without touching
        // sprite (100, 101, 105) may carry that flag, because every other path reaches
        // sprite.setProperties.
        if (sprite == null && (info[0] & 4) == 0)
            sprite = new Sprite();

        switch (type)
        {
            case 0:
            case 19:
                Sprite.player = (Assets)sprite;
                Sprite.player.place(196608, x, y, params[0] != 0, type);
                break;
            case 1:
            case 37:
                Sprite.setup(sprite, 65537, type, x, y, params);
                break;
            case 4:
                Sprite.setup(sprite, 65542, type, x, y, params);
                break;
            case 5:
            case 7:
            case 8:
            case 15:
            case 16:
            case 18:
            case 22:
            case 23:
            case 24:
            case 32:
            case 33:
                if (type == 7 && params[1] == 3)
                    Sprite.setup(sprite, 52, type, x, y, params);
                else
                    Sprite.setup(sprite, Integer.MIN_VALUE, type, x, y, params);
                if (type == 5 && params[1] == 69)
                    sprite.flags |= 0x801a0;
                break;
            case 6:
                Sprite.setup(sprite, 65543, type, x, y, params);
                if (sprite.info[7] > 0)
                {
                    for (int i = 0; i < sprite.info[7]; i++)
                    {
                        short extra[] = new short[6];
                        extra[0] = (short)(sprite.state & 1);
                        extra[1] = (short)sprite.info[0];
                        extra[2] = (short)sprite.subType;
                        Sprite copy = Sprite.create(65543, 6, (sprite.x >> 8) + (i + 1) * sprite.info[8],
                                (sprite.y >> 8) + (i + 1) * sprite.info[9], extra);
                        copy.state = sprite.state;
                        copy.setProperties(props);
                    }
                    cellDoor[sprite.mapIndex][10] = 0;
                }
                break;
            case 9:
                Sprite.setup(sprite, 41, type, x, y, params);
                break;
            case 10:
                Sprite.setup(sprite, 42, type, x, y, params);
                break;
            case 11:
                if (params[1] != 20 && params[1] != 21)
                {
                    Sprite.setup(sprite, 65538, type, x, y, params);
                    sprite.flags |= 0x1ef;
                    break;
                }
                Sprite.setup(sprite, Integer.MIN_VALUE, type, x, y, params);
                sprite.flags |= 0x42000;
                break;
            case 12:
                Sprite.setup(sprite, 44, type, x, y, params);
                break;
            case 13:
                Sprite.setup(sprite, 45, type, x, y, params);
                break;
            case 14:
                Sprite.pending = Sprite.setup(sprite, 65539, type, x, y, params);
                break;
            case 17:
                Sprite.setup(sprite, 65547, type, x, y, params);
                break;
            case 20:
                Sprite.setup(sprite, 48, type, x, y, params);
                break;
            case 25:
                Sprite.setup(sprite, 50, type, x, y, params);
                break;
            case 26:
                Sprite.setup(sprite, 51, type, x, y, params);
                break;
            case 27:
                Sprite.setup(sprite, 53, type, x, y, params);
                sprite.flags |= 0x1e0;
                break;
            case 28:
                Sprite.setup(sprite, 54, type, x, y, params);
                break;
            case 30:
                if (params[1] == 25)
                {
                    Sprite.setup(sprite, 61, type, x, y, params);
                    break;
                }
                Sprite.pending = Sprite.setup(sprite, 55, type, x, y, params);
                Sprite.pending.activate();
                break;
            case 31:
                Sprite.setup(sprite, 56, type, x, y, params);
                break;
            case 34:
                Sprite.setup(sprite, 62, type, x, y, params);
                break;
            case 36:
                Sprite.setup(sprite, Integer.MIN_VALUE, type, x, y, params);
                sprite.flags |= 0x801a0;
                break;
            case 38:
                Sprite.setup(sprite, 65545, type, x, y, params);
                break;
            case 39:
                Sprite.setup(sprite, 65548, type, x, y, params);
                break;
            case 40:
                Sprite.setup(sprite, Integer.MIN_VALUE, type, x, y, params);
                sprite.flags |= 0x42000;
                break;
            case 100:
                // props & 0xffff passes props as unsigned, so -1 becomes 65535.
                addTrigger(new int[] {levelIndex, 0, props & 0xffff, x, y, params[0]});
                return null;
            case 101:
                addTrigger(new int[] {levelIndex, 1, props & 0xffff, x, y, params[0]});
                return null;
            case 102:
                Sprite.setup(sprite, 37, -1, x, y, params);
                break;
            case 103:
                Sprite.setup(sprite, 38, -1, x, y, params);
                break;
            case 104:
                Sprite.setup(sprite, 39, -1, x, y, params);
                break;
            case 105:
                // area snapped to the 20 pixel grid, in fixed point
                objectsEffect[effectCount] = new int[4];
                // (v + 10) / 20 * 20 rounds to the nearest multiple of 20 for non-negative v, and
                // << 8 converts to fixed point. For example, x = 33 gives 40, then 10240.
                objectsEffect[effectCount][0] = (x + 10) / 20 * 20 << 8;
                objectsEffect[effectCount][1] = (y + 10) / 20 * 20 << 8;
                objectsEffect[effectCount][2] = (x + params[0] + 10) / 20 * 20 << 8;
                objectsEffect[effectCount][3] = (y + params[1] + 10) / 20 * 20 << 8;
                effectCount++;
                return null;
            case 106:
                Sprite.setup(sprite, 40, type, x, y, params);
                break;
            default:
                return null;
        }

        sprite.setProperties(props);
        sprite.levelIndex = levelIndex;
        assignSpriteSheet(type, sprite);
        return sprite;
    }

    private static void assignSpriteSheet(int type, Sprite sprite)
    {
        if (type < sprites.length)
        {
            ((Menu)sprite).sheet = sprites[type];
            sprite_mask |= 1L << type;
        }
    }

    /**
     * Selection-style swaps, O(n²), and not stable for equal x.
     */
    private static void sortSpritesFrom(int start)
    {
        // Orders the records from start onward by x, ascending, using swaps. This changes each
        // record's cellDoor index, but the id in element 1 stays with it.
        for (int i = start; i < spriteCount - 1; i++)
            for (int j = i; j < spriteCount; j++)
                if (cellDoor[i][4] > cellDoor[j][4])
                {
                    short tmp[] = cellDoor[i];
                    cellDoor[i] = cellDoor[j];
                    cellDoor[j] = tmp;
                }
    }
  
    static void registerObject(Sprite sprite)
    {                              
        // The cap of 40 matches the pool size. sprite.index must be a pool slot from 0 to 39,
        // because it indexes collisionMap.
        if (spriteCount2 < 40)
        { 
            activeObjects[spriteCount2] = sprite;
            collisionMap[sprite.index]    = (byte)spriteCount2;
            spriteCount2++;                
        }                   
    }
    
    private static void deferObject(Sprite sprite)
    {                              
        if (deferredCount < 29)
        {   
            deferredSprites[deferredCount] = sprite;
            deferredCount++;                
        }                   
    }
    
    static void removeObject(Sprite sprite)
    {           
        if (sprite == null)
            return;                     

        // Removed ids are queued in angleTable until it is full, after which further ids are
        // dropped.
        if (sprite.spriteId != -1)
            if (optionCount < angleTable.length)
            {
                angleTable[optionCount++] = (short)sprite.spriteId;
            }
            
        short info [][] = cellDoor;

        // Ids above 20000 belong to records in cellPlatform rather than cellDoor.
        if (sprite.spriteId > 20000)
            info = cellPlatform; 

        // Flag 4 on the record means a later spawn of it takes no pooled sprite.
        sprite.state |= 0x40000;
        if (sprite.mapIndex != -1 && info[sprite.mapIndex] != null)                                
            info[sprite.mapIndex][0] |= 4; 
        
        detachObject(sprite);                                       
        
        if (sprite.spriteId > 20000)
        {
            if (sprite.mapIndex != -1)
                info[sprite.mapIndex] = null;
            spriteCount3--;
        }
       
        if (sprite.kind == 40 && sprite.code == 1 && 
                activeSprite == sprite)
        {
            activeSprite.code = 0;
            activeSprite = null;
            sprite.release();
        }
    }
    
    private static void detachObject(Sprite sprite)
    {      
        if (sprite == null)
            return;
        
        short info [][] = cellDoor;
        
        if (sprite.spriteId > 20000)
            info = cellPlatform;                

        byte i;
        
        if ((i = collisionMap[sprite.index]) < 0)
            return;
        
        // Swap-remove: the last active sprite moves into the freed position, so list order is not
        // kept and the list stays packed from 0 to spriteCount2 - 1.
        activeObjects[i] = activeObjects[spriteCount2-1];
        if (sprite.mapIndex != -1 && info[sprite.mapIndex] != null)                
            info[sprite.mapIndex][0] &= ~2;                

        // Keep this line before the next one. When the removed sprite was last in the list,
        // activeObjects[i] is that same sprite, so the -1 written next must overwrite the i
        // written here.
        collisionMap[activeObjects[i].index]  = i;
        collisionMap[sprite.index]    = (byte)-1;
        activeObjects[spriteCount2-1] = null;

        spriteCount2--;   

        // A detached sprite must not stay referenced as pending or hovered.
        if (sprite == Sprite.pending)
            Sprite.pending = null;
        if (sprite == Sprite.hovered)
            Sprite.hovered = null;
    }
   
    // Quitar los sprites lejanos del user
    private static void cullOffscreen()
    {
        Sprite  cur;

        // The count is taken once, but detachObject shrinks the list and moves the last sprite
        // into position i. That moved sprite is not checked again until the next call.
        for (int i = 0,count = spriteCount2; i < count; i++)
        {                      
            if (i >= spriteCount2)
            {
                activeObjects[i] = null;
                continue;                
            } 
            if ((cur = activeObjects[i]) != activeSprite &&
                cur != Sprite.pending && cur != Sprite.hovered && 
                cur != Sprite.held    && cur != Sprite.grabbed &&
                cur.kind != 60 && cur.kind != 58 && 
                cur.kind != 55 && cur.kind != 59 &&
                cur.kind != 1073741824 && cur.kind != 49 && 
                 !(cur.kind == 37 && cur.info[2] == 3) && 
                 !(cur.kind == 65543 && cur.info[2] == 1) && 
                 !(cur.kind == 45 && cur.crouch_time > 0)
                 )                    
            {
                
                // Sprites on the belt are never culled.
                if (Sprite.belt != null)
                {
                    boolean skip = false;
                    for (int j = 0; j < Sprite.belt.length; j++)
                        if (cur == Sprite.belt[j])
                        {
                            skip = true;
                            break;
                        }
                    if (skip)
                        continue;
                }                    
                int distX = cur.x;                

                // The test uses horizontal distance only, in 8-bit fixed point. With cameraWidth
                // 240, a sprite more than 260 << 8 = 66560 units left or right of the player is
                // detached.
                if ((Sprite.player.x - distX) > ((cameraWidth + 20) << 8) ||
                    (Sprite.player.x - distX) < -((cameraWidth + 20) << 8))
                    detachObject(cur); 
            }   
        }
    }
    
    static int getCollision(int x, int y)
    {
        int index;
        // Cells outside the map always report 1. An exception inside, such as collisionMap3 being
        // shorter than the map, reports 0.
        if (x < 0 || x >= mapColumns || y < 0 || y >= mapRows)
            return 1;
        
        try
        {        
            index = (x + y * mapColumns);
            byte count = 2;        
            byte bit   = (byte)(index % 4);
            // Each cell takes 2 bits and each byte holds 4 cells, lowest bits first. For x = 5, y
            // = 1 and 80 columns, index 85 reads byte 21 with mask 0x0C shifted down by 2, giving
            // a value from 0 to 3.
            return (collisionMap3[index / 4] & ((0x03 << (bit * count)))) >> bit * count;
        }
        catch (Exception error)
        {
        }
        return 0;
    }
    
};
