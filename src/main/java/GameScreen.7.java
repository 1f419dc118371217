import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameEngine implements GameListener
{
  public static int mGameState;
  public static boolean mRunning;
  public static boolean mFinished;
  static int mViewMode;
  static int mViewWidth;
  static int mViewHeight;
  static int mViewOffset;
  static int mCameraX;
  static int mCameraY;
  public static int mCameraMaxX;
  public static int mCameraMaxY;
  public static int mCameraMinX;
  public static int mCameraMinY;
  static Sprite mFocusSprite;
  static int[] mViewBounds = new int[4];
  static int[] mActiveBounds = new int[4];
  static int mCameraMode;
  public static int mLevelId = -1;
  static byte[][] mSoundData = new byte[20][];
  static boolean[] mSoundLoaded = new boolean[20];
  static Player[] mSoundPlayers = new Player[20];
  static Player mCurrentPlayer = null;
  public static boolean mRotated;
  static int mPointerRawX;
  static Image mBufferImage;
  public static int[] mIndexTable;
  public static int[] mValueTable;
  public static int mMapOffsetX;
  public static int mMapOffsetY;
  public static int mMapWidth;
  public static int mMapHeight;
  public static int mTileWidth;
  public static int mTileHeight;
  public static int mTileColumns;
  public static int mTileRows;
  public static int mLayerSpeedX;
  public static int mLayerSpeedY;
  public static Sprite[] mSprites;
  public static short[][] mMapObjects;
  public static short[][] mAreaObjects;
  public static int mAreaObjectCount;
  public static short[][] mFixedObjects;
  public static int mMapObjectCount;
  public static int mSpriteCount;
  public static int mFixedObjectCount;
  public static Sprite[] mActiveSprites;
  public static int mActiveSpriteCount;
  public static Sprite[] mSortedSprites;
  public static int mSortedSpriteCount;
  public static int mCameraLead;
  public static int mCameraShiftX;
  public static int mCameraShiftTimer;
  public static boolean mCameraHold;
  public static boolean mCameraFrozen;
  public static int mShakeOffsetX;
  public static int mShakeOffsetY;
  public static int mShakeTimer;
  public static int mShakeDuration;
  public static int mShakeAmountX;
  public static int mShakeAmountY;
  static int mKeysHeld;
  static int mKeysPressed;
  static int mKeysState;
  static int mKeysReleased;
  static int mPointerPressY;
  static int mPointerDragX;
  static int mPointerDragY;
  static int mPointerX;
  static int mPointerY;
  static boolean mPointerPressed;
  static boolean mPointerLocked;
  static boolean mPointerReleased;
  static int mPointerMoveX;
  static int mPointerMoveY;
  public static int[] mKeyHistory;
  public static boolean mHashPressed;
  public static int mKeyHistoryIndex;
  static boolean mOverlayActive;
  static boolean mOverlaySkippable;
  static int mOverlayState;
  static int mFixedCameraX;
  static int mFixedCameraY;
  static Sprite[] mOverlaySprites;
  static boolean mDialogActive;
  static boolean mDialogShown;
  static int mDialogPage;
  static int mDialogPageCount;
  static Sprite mDialogSprite;
  static int mDialogTimer;

  // Sprites with depth <= -10 are drawn behind the map layers, the rest in front
  private static void drawSprites()
  {
    try
    {
      boolean layersDrawn = false;
      for( int i = 0; i < mSortedSpriteCount; i++ )
      {
        Sprite sprite = mSortedSprites[i];
        // Both map layers are drawn once, just before the first sprite with depth above -10.
        if( !layersDrawn && sprite.depth > -10 )
        {
          MapLayers.draw( GameEngine.graphics, 0, 20, 0 );
          MapLayers.draw( GameEngine.graphics, 0, 20, 1 );
          layersDrawn = true;
        }
        sprite.draw();
      }
      if( !layersDrawn )
      {
        MapLayers.draw( GameEngine.graphics, 0, 20, 1 );
      }
      return;
    } catch( Exception e ) {
      return;
    }
  }

  /**
   * Lower depth is drawn first. On equal depth, the sprite with the larger or equal x goes first.
   */
  private static boolean isDrawnBefore( Sprite first, Sprite second )
  {
    if( first.depth == second.depth )
    {
      return first.x >= second.x;
    }
    return first.depth < second.depth;
  }

  private static void insertAt( Sprite[] sprites, Sprite sprite, int index, int count )
  {
    if( index >= 0 && index < sprites.length )
    {
      // Shifts entries index to count-1 up by one and writes sprites[count], so count must be
      // below sprites.length. An out-of-range index leaves the array untouched.
      for( int i = count; i > index; i-- )
      {
        sprites[i] = sprites[i - 1];
      }
      sprites[index] = sprite;
    }
  }

  public static Sprite findSprite( int id )
  {
    // Negative ids never match.
    if( id < 0 )
    {
      return null;
    }
    for( int i = 0; i < mSpriteCount; i++ )
    {
      Sprite sprite = mSprites[i];
      if( sprite != null && sprite.id == id )
      {
        return sprite;
      }
    }
    return null;
  }

  private static void addSorted( Sprite sprite )
  {
    // The sorted list holds at most 24 sprites. Any further sprite is left undrawn this frame.
    if( mSortedSpriteCount >= 24 )
    {
      return;
    }
    // Inserts before the first entry the sprite is drawn before, so mSortedSprites stays ordered
    // by isDrawnBefore.
    for( int i = 0; i < mSortedSpriteCount; i++ )
    {
      if( isDrawnBefore( sprite, mSortedSprites[i] ) )
      {
        insertAt( mSortedSprites, sprite, i, mSortedSpriteCount );
        mSortedSpriteCount++;
        return;
      }
    }
    insertAt( mSortedSprites, sprite, mSortedSpriteCount, mSortedSpriteCount );
    mSortedSpriteCount++;
  }

  public static boolean isActive( Sprite sprite )
  {
    if( (sprite.flags & 0x40000) != 0 )
    {
      return false;
    }
    if( sprite.visibleFlags == 0 )
    {
      return false;
    }
    if( (sprite.flags & 0x40000000) != 0 )
    {
      return true;
    }
    if( (sprite.flags & 0x200000) != 0 && ((sprite.visibleFlags & 2) != 0 || (sprite.flags & 0x400000) != 0) )
    {
      return true;
    }
    return false;
  }

  private static boolean isDrawable( Sprite sprite )
  {
    if( (sprite.flags & 0x40000) != 0 )
    {
      return false;
    }
    if( sprite.visibleFlags == 0 )
    {
      return false;
    }
    if( (sprite.flags & 0x80000000) != 0 )
    {
      return true;
    }
    if( (sprite.flags & 0x200000) == 0 && sprite.type != 44 || (sprite.visibleFlags & 1) == 0 && (sprite.flags & 0x400000) == 0 )
    {
      return sprite.type == 65547;
    }
    return true;
  }

  // Binary searches the x-sorted object list for an entry near the player,
  // then spawns the entries in view to its left and to its right.
  private static void spawnNearbyObjects( short[][] objects, int count )
  {
    // Requires objects sorted by x ascending for the search to work. The step counter caps the
    // loop at count passes. object[4] and object[5] are in pixels; shifting by 8 matches the
    // 1/256-pixel units of sprite positions.
    int low = 0;
    int high = count - 1;
    int index = count >> 1;
    int steps = 0;
    int found = -1;
    do
    {
      steps++;
      short[] object = objects[index];
      if( object != null )
      {
        if( found != -1 )
        {
          int objectX = object[4] << 8;
          int objectY = object[5] << 8;
          boolean inRange = objectX - Sprite.MPlayer.x > -(mViewWidth << 8);
          if( Sprite.cameraLimit != null )
          {
            int leftEdge = Sprite.MPlayer.x - (mViewWidth << 8);
            // With a camera limit, the left scan reaches whichever is further left: params[0] or
            // one view width left of the player.
            inRange = objectX > (Sprite.cameraLimit.params[0] < leftEdge ? Sprite.cameraLimit.params[0] : leftEdge);
          }
          while( inRange )
          {
            // Spawns only entries within one view height of the player, with object[2] not 106 and
            // bits 2 and 4 of object[0] clear.
            if( object[2] != 106 && objectY - Sprite.MPlayer.y > -(mViewHeight << 8) && objectY - Sprite.MPlayer.y < mViewHeight << 8 && (object[0] & 4) == 0
                && (object[0] & 2) == 0 )
            {
              spawnObject( index, object );
            }
            if( --index < 0 )
            {
              break;
            }
            object = objects[index];
            // A null entry keeps the previous entry's coordinates for the range test.
            if( object != null )
            {
              objectX = object[4] << 8;
              objectY = object[5] << 8;
            }
            inRange = objectX - Sprite.MPlayer.x > -(mViewWidth << 8);
            if( Sprite.cameraLimit != null )
            {
              int leftEdge = Sprite.MPlayer.x - (mViewWidth << 8);
              inRange = objectX > (Sprite.cameraLimit.params[0] < leftEdge ? Sprite.cameraLimit.params[0] : leftEdge);
            }
          }
          int rightIndex = found;
          short[] entry = objects[rightIndex];
          int entryX = entry[4] << 8;
          int entryY = entry[5] << 8;
          boolean inRangeRight = entryX - Sprite.MPlayer.x < mViewWidth << 8;
          if( Sprite.cameraLimit != null )
          {
            int rightEdge = Sprite.MPlayer.x + (mViewWidth << 8);
            // With a camera limit, the right scan reaches whichever is further right: params[2] or
            // one view width right of the player.
            inRangeRight = entryX < (Sprite.cameraLimit.params[2] > rightEdge ? Sprite.cameraLimit.params[2] : rightEdge);
          }
          while( inRangeRight )
          {
            if( entry[2] != 106 && entryY - Sprite.MPlayer.y > -(mViewHeight << 8) && entryY - Sprite.MPlayer.y < mViewHeight << 8 && (entry[0] & 4) == 0
                && (entry[0] & 2) == 0 )
            {
              spawnObject( rightIndex, entry );
            }
            rightIndex++;
            if( rightIndex > count - 1 )
            {
              return;
            }
            entry = objects[rightIndex];
            if( entry != null )
            {
              entryX = entry[4] << 8;
              entryY = entry[5] << 8;
            }
            inRangeRight = entryX - Sprite.MPlayer.x < mViewWidth << 8;
            if( Sprite.cameraLimit != null )
            {
              int rightEdge = Sprite.MPlayer.x + (mViewWidth << 8);
              inRangeRight = entryX < (Sprite.cameraLimit.params[2] > rightEdge ? Sprite.cameraLimit.params[2] : rightEdge);
            }
          }
          return;
        }
        int objectX = object[4] << 8;
        if( Sprite.MPlayer.x - objectX > mViewWidth << 8 )
        {
          low = index;
          index = (index + high) / 2;
        }
        else if( Sprite.MPlayer.x - objectX < -(mViewWidth << 8) )
        {
          high = index;
          index = (low + high) / 2;
        }
        else
        {
          // The next pass keeps this index and takes the found branch, which scans left and then
          // right from it.
          found = index;
        }
      }
      else
      {
        // A null entry moves the search one slot on.
        index++;
      }
    } while( steps < count );
  }

  private static void updateSprites()
  {
    try
    {
      mSortedSpriteCount = 0;
      mActiveSpriteCount = 0;
      if( mOverlayActive )
      {
        if( mOverlaySkippable && isKeyDown( 32768, true ) )
        {
          skipOverlay();
          // Clearing all keys stops the skip press from also acting in play.
          clearKeys( -1 );
        }
        else
        {
          // Slots 39 down to 0 are read, so mOverlaySprites needs at least 40 entries.
          for( int i = 39; i >= 0; i-- )
          {
            Sprite sprite = mOverlaySprites[i];
            if( sprite != null )
            {
              sprite.updateVisibility();
              if( isDrawable( sprite ) )
              {
                addSorted( sprite );
              }
            }
          }
        }
      }
      if( mAreaObjectCount > 0 )
      {
        for( int i = 0; i < mAreaObjectCount; i++ )
        {
          short[] area = mAreaObjects[i];
          if( area != null )
          {
            int areaX = area[4] << 8;
            int areaY = area[5] << 8;
            int areaWidth = area[7] << 8;
            int areaHeight = area[8] << 8;
            // The inside test is strict. It triggers every update the player stays inside.
            if( Sprite.MPlayer.x < areaX + areaWidth && Sprite.MPlayer.x > areaX && Sprite.MPlayer.y < areaY + areaHeight && Sprite.MPlayer.y > areaY
                && (area[0] & 4) == 0 && (area[0] & 2) == 0 )
            {
              triggerArea( area );
            }
          }
        }
      }
      spawnNearbyObjects( mMapObjects, mMapObjectCount );
      if( mFixedObjectCount > 0 )
      {
        // All 15 slots are read whatever mFixedObjectCount is. Only the right and vertical extents
        // are tested, with no left bound.
        for( int i = 0; i < 15; i++ )
        {
          short[] object = mFixedObjects[i];
          if( object != null )
          {
            int objectX = object[4] << 8;
            int objectY = object[5] << 8;
            if( objectX - Sprite.MPlayer.x < mViewWidth << 8 && objectY - Sprite.MPlayer.y > -(mViewHeight << 8) && objectY - Sprite.MPlayer.y < mViewHeight << 8
                && (object[0] & 4) == 0 && (object[0] & 2) == 0 )
            {
              spawnObject( i, object );
            }
          }
        }
      }
      // The player is added before other map sprites, so the 24-entry cap drops them rather than
      // the player. Overlay sprites are added before it.
      addSorted( Sprite.MPlayer );
      addActiveSprite( Sprite.MPlayer );
      for( int i = 0; i < mSpriteCount; i++ )
      {
        Sprite sprite = mSprites[i];
        if( sprite != null && sprite != Sprite.MPlayer )
        {
          sprite.updateVisibility();
          // These types get both visibility bits after updateVisibility, whatever it decided.
          if( sprite.type == 1073741824 || sprite.type == 49 || sprite.type == 58 || sprite.type == 37 && sprite.params[2] == 3 )
          {
            sprite.visibleFlags |= 1;
            sprite.visibleFlags |= 2;
          }
          if( isDrawable( sprite ) )
          {
            addSorted( sprite );
          }
          if( (sprite.flags & 0x40000) == 0 && (isActive( sprite ) || sprite == Sprite.followSprite || sprite == mFocusSprite || sprite == Sprite.anchorSprite || sprite.type == 40
              || sprite.type == 65543 && sprite.params[2] == 1 || sprite.type == 45 && sprite.timer > 0) )
          {
            // Sprites kept active for a reason other than isActive are also given visibility bit
            // 2.
            if( sprite == Sprite.followSprite || sprite == mFocusSprite || sprite == Sprite.anchorSprite || sprite.type == 40 || sprite.type == 65543 && sprite.params[2] == 1
                || sprite.type == 45 && sprite.timer > 0 )
            {
              sprite.visibleFlags |= 2;
            }
            addActiveSprite( sprite );
          }
        }
      }
      // Sprites of type Integer.MIN_VALUE are stepped after all others
      for( int i = 0; i < mActiveSpriteCount; i++ )
      {
        Sprite sprite = mActiveSprites[i];
        if( sprite.type != Integer.MIN_VALUE )
        {
          sprite.step();
        }
      }
      for( int i = 0; i < mActiveSpriteCount; i++ )
      {
        Sprite sprite = mActiveSprites[i];
        if( sprite.type == Integer.MIN_VALUE )
        {
          sprite.step();
        }
      }
      for( int i = 0; i < mActiveSpriteCount; i++ )
      {
        // Frames are not advanced for the player in action 7 or for types 42, 43, 47 and 57.
        if( (mActiveSprites[i] != Sprite.MPlayer || mActiveSprites[i].action != 7) && mActiveSprites[i].type != 42 && mActiveSprites[i].type != 43
            && mActiveSprites[i].type != 47 && mActiveSprites[i].type != 57 )
        {
          mActiveSprites[i].updateFrame( GameEngine.deltaTime );
        }
      }
      finishSpriteUpdate();
      return;
    } catch( Exception e ) {
      return;
    }
  }

  private static int clamp( int value, int min, int max )
  {
    // When min exceeds max the result is max.
    return Math.min( Math.max( value, min ), max );
  }

  // Eases the camera towards its target by a step that shrinks with the distance
  private static int cameraStep( int delta )
  {
    int sign;
    if( delta > 0 )
    {
      sign = 1;
    }
    else if( delta == 0 )
    {
      sign = 0;
    }
    else
    {
      sign = -1;
    }
    // Worked steps: a distance of 100 moves 22, 30 moves 16, 10 moves 8, 6 moves 5 and 3 moves 1.
    // The step never exceeds the distance, so the camera cannot overshoot and always arrives.
    int step = delta * sign;
    if( step > 44 )
    {
      step = 22;
    }
    else if( step >= 22 )
    {
      step = 16;
    }
    else if( step >= 6 )
    {
      step = step * 70 / 100 + 1;
    }
    else if( step > 1 )
    {
      step = 1;
    }
    return step * sign;
  }

  private static void updateFollowCamera( boolean snap )
  {
    int lead = 60;
    int targetY = Sprite.MPlayer.y;
    int targetX;
    if( mCameraShiftX != 0 && !mCameraFrozen )
    {
      // The shake restarts on every update while the shift lasts.
      startShake( 0, 3, 4 );
      mCameraShiftTimer += GameEngine.deltaTime;
      if( mCameraShiftTimer > 3 * GameEngine.deltaTime )
      {
        if( mCameraShiftX - Sprite.MPlayer.x < 0 )
        {
          // 6656 is 26 pixels in 1/256-pixel units. Once three updates' worth of time has passed,
          // the shift moves toward the player by its velocity plus 26 pixels each update. It is
          // cleared once within 26 pixels.
          mCameraShiftX = mCameraShiftX + Sprite.MPlayer.velocityX + 6656;
        }
        if( mCameraShiftX - Sprite.MPlayer.x > 0 )
        {
          mCameraShiftX = mCameraShiftX + Sprite.MPlayer.velocityX - 6656;
        }
      }
      targetX = Sprite.MPlayer.x;
      if( Math.abs( mCameraShiftX - Sprite.MPlayer.x ) <= 6656 && mCameraShiftTimer > 3 * GameEngine.deltaTime )
      {
        mCameraShiftX = 0;
      }
    }
    else
    {
      mCameraShiftX = 0;
      if( Sprite.partner != null && Sprite.partner.action != 0 && GameEngine.abs( Sprite.MPlayer.x - Sprite.partner.x ) > GameEngine.getScreenWidth() / 5 << 8 )
      {
        // Keep the player and the partner in view together
        targetX = Sprite.MPlayer.x * 1 / 5 + Sprite.partner.x * 4 / 5;
        targetY = (Sprite.MPlayer.y >> 1) + (Sprite.partner.y >> 1);
      }
      else
      {
        targetX = Sprite.MPlayer.x;
      }
    }
    if( isKeyUp( 16416, true ) )
    {
      mCameraHold = false;
    }
    int leadTarget;
    if( Sprite.MPlayer.action == 2 )
    {
      if( Sprite.MPlayer.params[0] < 0 )
      {
        lead = -60;
      }
      // The lead is 60 pixels at a speed of 5120 and scales linearly, so 2560 gives 30. A negative
      // params[0] turns it left.
      leadTarget = lead * Sprite.MPlayer.speed / 5120;
    }
    else
    {
      if( (Sprite.MPlayer.flags & 1) != 0 )
      {
        // Bit 1 of flags turns the lead left.
        lead = -60;
      }
      leadTarget = lead * Math.abs( Sprite.MPlayer.velocityX ) / 5120;
    }
    if( mCameraLead != leadTarget )
    {
      // The lead moves 4 pixels per update and snaps to the target once within 4.
      if( mCameraLead < leadTarget )
      {
        mCameraLead += 4;
      }
      if( mCameraLead > leadTarget )
      {
        mCameraLead -= 4;
      }
      if( Math.abs( mCameraLead - leadTarget ) <= 4 )
      {
        mCameraLead = leadTarget;
      }
    }
    if( mCameraFrozen )
    {
      mCameraLead = 0;
    }
    // Puts the target at the horizontal centre, plus the lead, and two thirds of the view height
    // down.
    int cameraX = (targetX >> 8) - (mViewWidth >> 1) + mCameraLead + mShakeOffsetX;
    int cameraY = (targetY >> 8) - (mViewHeight << 1) / 3 + mShakeOffsetY;
    if( isScrollingLevel( mLevelId ) && (Sprite.MPlayer.frame == 239 || Sprite.MPlayer.frame == 240) )
    {
      cameraY += Sprite.MPlayer.extents[3] - Sprite.MPlayer.extents[1] >> 8;
    }
    // The cameraDelay countdown only ticks when the level and follow-sprite tests before it pass,
    // because && stops early. Moving it within the condition changes when the camera starts
    // snapping. A true snap always snaps.
    if( !isScrollingLevel( mLevelId ) && (!isBossLevel( mLevelId ) || Sprite.followSprite == null || Sprite.followSprite.action == 15 || Sprite.followSprite.action == 14 || Sprite.followSprite.action == 16
        || Sprite.followSprite.action == 19 || Sprite.followSprite.action == 28) && Sprite.cameraDelay-- <= 0 || snap )
    {
      mCameraX = clamp( cameraX, mCameraMinX, mCameraMaxX );
      mCameraY = cameraY;
    }
    else
    {
      // The target is clamped before easing, so the camera only eases toward a reachable point.
      int clampedX = clamp( cameraX, mCameraMinX, mCameraMaxX );
      mCameraX += cameraStep( clampedX - mCameraX );
      int clampedY = clamp( cameraY, mCameraMinY, mCameraMaxY );
      mCameraY += cameraStep( clampedY - mCameraY );
    }
    if( mCameraX > mCameraMaxX )
    {
      mCameraX = mCameraMaxX;
    }
    if( mCameraY > mCameraMaxY )
    {
      mCameraY = mCameraMaxY;
    }
    if( mCameraX < mCameraMinX )
    {
      mCameraX = mCameraMinX;
    }
    if( mCameraY < mCameraMinY )
    {
      mCameraY = mCameraMinY;
    }
  }

  public static void startShake( int amountX, int amountY, int duration )
  {
    mShakeTimer = 0;
    // The duration is given in updates and stored in deltaTime units to match mShakeTimer.
    mShakeDuration = duration * GameEngine.deltaTime;
    mShakeAmountX = amountX;
    mShakeAmountY = amountY;
  }

  private static void updateShake()
  {
    if( mShakeTimer < mShakeDuration )
    {
      // The offset flips between +amount and -amount each update. An amount of 0 leaves that axis
      // still.
      mShakeOffsetX = mShakeOffsetX == mShakeAmountX ? -mShakeAmountX : mShakeAmountX;
      mShakeOffsetY = mShakeOffsetY == mShakeAmountY ? -mShakeAmountY : mShakeAmountY;
      mShakeTimer += GameEngine.deltaTime;
      return;
    }
    mShakeDuration = 0;
    mShakeOffsetX = 0;
    mShakeOffsetY = 0;
  }

  private static void updateFixedCamera()
  {
    // X snaps to the fixed position while Y eases.
    mCameraX = mFixedCameraX >> 8;
    mCameraY += cameraStep( (mFixedCameraY >> 8) - mCameraY );
  }

  private static void updateCamera()
  {
    switch( mCameraMode )
    {
      case 0:
        updateFollowCamera( false );
        break;
      case 1:
        updateFixedCamera();
        break;
      // Other modes leave the camera where it is. Clamping and bounds below still apply.
      default:
        break;
    }
    // Scrolling and boss levels leave X unclamped here.
    if( !isScrollingLevel( mLevelId ) && !isBossLevel( mLevelId ) )
    {
      mCameraX = clamp( mCameraX, mCameraMinX, mCameraMaxX );
    }
    mCameraY = clamp( mCameraY, mCameraMinY, mCameraMaxY );
    MapLayers.setPosition( 0, mCameraX, mCameraY );
    MapLayers.setPosition( 1, mCameraX, mCameraY );
    // Bounds are in 1/256-pixel units.
    mViewBounds[0] = mCameraX << 8;
    mViewBounds[1] = mCameraY << 8;
    mViewBounds[2] = mCameraX + mViewWidth << 8;
    mViewBounds[3] = mCameraY + mViewHeight << 8;
    // The active area reaches 70% of the view width beyond each edge
    mActiveBounds[0] = mCameraX - mViewWidth * 70 / 100 << 8;
    // A view width of 400 gives a 280-pixel margin. The vertical margin also uses the width.
    mActiveBounds[1] = mCameraY - mViewWidth * 70 / 100 << 8;
    mActiveBounds[2] = mCameraX + mViewWidth + mViewWidth * 70 / 100 << 8;
    mActiveBounds[3] = mCameraY + mViewHeight + mViewWidth * 70 / 100 << 8;
  }

  private static void resetKeys()
  {
    mKeysHeld = 0;
    mKeysPressed = 0;
    mKeysState = 0;
  }

  protected static void onKeyPressed( int keyCode )
  {
    mKeysState |= keyMask( keyCode );
  }

  protected static void onKeyReleased( int keyCode )
  {
    // The key history is a ring buffer that wraps to 0.
    mKeyHistory[mKeyHistoryIndex] = keyCodeToChar( keyCode );
    if( keyCode == 35 )
    {
      mHashPressed = true;
    }
    mKeyHistoryIndex++;
    if( mKeyHistoryIndex >= mKeyHistory.length )
    {
      mKeyHistoryIndex = 0;
    }
    int mask = keyMask( keyCode );
    // If an update has already seen the press, the key leaves the state now. Otherwise the state
    // keeps it, so the next update still reports the press, and the release is recorded in
    // mKeysReleased.
    if( (mKeysHeld & mask) != 0 )
    {
      mKeysState &= ~mask;
      return;
    }
    // Released before the press was seen by an update
    mKeysReleased |= mask;
  }

  private static int keyMask( int keyCode )
  {
    // Negative codes are made positive before the lookup. Codes 1 to 7 map to bits 1024 to 65536
    // and digits 0 to 9 to bits 1 to 512. '#' maps to 524288 and '*' to 262144. Anything else
    // gives 0.
    if( keyCode < 0 )
    {
      keyCode = -keyCode;
    }
    switch( keyCode )
    {
      case -7:
      case 7:
        return 65536;
      case -6:
      case 6:
        return 32768;
      case -5:
      case 5:
        return 16384;
      case -4:
      case 4:
        return 8192;
      case -3:
      case 3:
        return 4096;
      case -2:
      case 2:
        return 2048;
      case -1:
      case 1:
        return 1024;
      case 35:
        return 524288;
      case 42:
        return 262144;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  public static boolean isAnyKey( boolean held )
  {
    if( held )
    {
      return mKeysHeld != 0;
    }
    return mKeysPressed != 0;
  }

  public static boolean isKeyDown( int mask, boolean held )
  {
    if( held )
    {
      return (mask & mKeysHeld) != 0;
    }
    return (mask & mKeysPressed) != 0;
  }

  private static boolean isKeyUp( int mask, boolean held )
  {
    if( held )
    {
      return (mask & mKeysHeld) == 0;
    }
    return (mask & mKeysPressed) == 0;
  }

  public static void clearKeys( int mask )
  {
    // A mask of -1 clears every key.
    mKeysHeld &= ~mask;
    mKeysPressed &= ~mask;
    mKeysState &= ~mask;
  }

  private static void clearAllKeys()
  {
    clearKeys( -1 );
  }

  private static void updateKeys()
  {
    // A key counts as pressed only on the first update it appears in the state. This must run once
    // per update before any isKeyDown check.
    mKeysPressed = ~mKeysHeld & mKeysState;
    mKeysHeld = mKeysState;
    if( mGameState == 13 )
    {
      if( mDialogActive && mOverlayActive && (mDialogTimer >= 16 || mDialogSprite == null) && isKeyDown( 16416, false ) )
      {
        mDialogPage++;
        if( mDialogPage >= mDialogPageCount )
        {
          mOverlayState = 0;
          mDialogActive = false;
          HudPanel.setHudVisible( true );
          mDialogShown = false;
        }
        // Dropping these bits from the state ends their hold on the next update, so one press
        // turns one page.
        mKeysState &= ~0x4020;
      }
      if( InputFilter.blockTimer > 0 )
      {
        // blockTimer counts down once per update. While it is non-zero, the blocked keys are
        // hidden from held and pressed but stay in the state.
        InputFilter.blockTimer--;
      }
      if( InputFilter.blockTimer != 0 )
      {
        mKeysHeld &= ~InputFilter.blockedKeys;
        mKeysPressed &= ~InputFilter.blockedKeys;
      }
    }
  }

  protected final void pointerPressed( int x, int y )
  {
    int touchX;
    int touchY;
    if( !mRotated )
    {
      mPointerRawX = x;
      touchX = y;
      // Touches are turned to screen coordinates. Unrotated, x 40 and y 100 give (100, 200).
      // Rotated, the same touch gives (300, 40).
      touchY = 240 - mPointerRawX;
    }
    else
    {
      mPointerRawX = x;
      touchX = 400 - y;
      touchY = mPointerRawX;
    }
    // In state 20 the menu takes pointer input alone.
    if( mGameState == 20 )
    {
      MenuScreen.press( touchX, touchY );
      return;
    }
    mPointerPressed = true;
    if( mGameState == 13 )
    {
      HudPanel.press( touchX, touchY );
    }
    mPointerPressY = touchY;
    mPointerX = touchX;
    mPointerY = touchY;
  }

  protected final void pointerReleased( int x, int y )
  {
    int touchX;
    int touchY;
    if( !mRotated )
    {
      mPointerRawX = x;
      touchX = y;
      touchY = 240 - mPointerRawX;
    }
    else
    {
      mPointerRawX = x;
      touchX = 400 - y;
      touchY = mPointerRawX;
    }
    if( mGameState == 20 )
    {
      MenuScreen.release( touchX, touchY );
      return;
    }
    if( mGameState == 13 )
    {
      HudPanel.release( touchX, touchY );
    }
    mPointerReleased = true;
    mPointerX = touchX;
    mPointerY = touchY;
    mPointerMoveX = 0;
    mPointerMoveY = 0;
  }

  protected final void pointerDragged( int x, int y )
  {
    int touchX;
    int touchY;
    if( !mRotated )
    {
      mPointerRawX = x;
      touchX = y;
      touchY = 240 - mPointerRawX;
    }
    else
    {
      mPointerRawX = x;
      touchX = 400 - y;
      touchY = mPointerRawX;
    }
    if( mGameState == 20 )
    {
      MenuScreen.drag( touchX, touchY );
      return;
    }
    // Drags are ignored in state 13. mPointerLocked holds the pointer position while drag
    // coordinates still follow.
    if( mGameState != 13 )
    {
      if( !mPointerLocked )
      {
        mPointerX = touchX;
        mPointerY = touchY;
      }
      mPointerDragX = touchX;
      mPointerDragY = touchY;
    }
  }

  private static boolean isInside( int x, int y, int left, int top, int right, int bottom )
  {
    // Edges are exclusive.
    return x > left && x < right && y > top && y < bottom;
  }
}
