public final class GameScreen implements Screen
{
	private int[] buffer;
	private Engine engine;
	public static GameApp app;
	private static final int BASE_VALUE;
	private static int counter;
	private boolean enabled;
	private boolean active;
	private boolean ready;
	private boolean visible;
	private boolean pending;
	private int baseTick;
	private int timer;
	private int frameCounter;
	private int phase;
	public static byte mode = 1;
	private int animStartFrame;
	private int deadline2;
	private int chapter;
	private String caption2;
	private int step;
	private boolean busy;
	private int deadline;
	private static int[] indices = new int[3];
	private static int choiceIndex;
	private int actionType;
	private byte energy;
	private int targetX;
	private int targetY;
	private byte roomIndex;
	private byte difficulty;
	private int collisionIndex;
	private byte[] dialogBytes;
	private int itemCount;
	private int chainIndex;
	private int chainOffset;
	private byte knockCount;

    /**
     * Applies the inventory entry at index (which must be below itemCount) to the object under
     * collisionIndex. When clear is set, the entry is used up and removed from dialogBytes.
     */
    private void processEvent( int index) 
	{
		// At actionType 3 or above nothing is applied and the entry is kept.
		if( actionType >= 3 )
			return;
		
		boolean clear = false;
		// Item kinds are stored negative, so they are negated before the switch.
		switch( -GameData.itemKinds[ dialogBytes[ index ]] )
		{
			case 10:
				changeState( (byte) 5 );
				break;
			
			// Kinds 2, 1 and 3 fall through to the same door-key handling.
			case 2:
				
			case 1:
				
			case 3:
				
				if( collisionIndex != -1 )
				{		
					// Floor objects are read from even rows only: difficulty 1 reads row 2.
					int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
					int sprite = SpriteData.partStart[ entry ];
					// An object whose part range is empty has no parts, so the item is kept.
					if( SpriteData.partStart[ entry + 1 ] == SpriteData.partStart[ entry ] )
						return;
					
					if( SpriteData.partType[ sprite ] == 1 )
					{	
						
						if( GameData.shortValues[ dialogBytes[ index ] ] == SpriteData.partValue[ sprite ] )
						{	
							
							if( SpriteData.objectKind[entry] == 17 )
							{	
								
								animStartFrame = frameCounter;
							}
							
							setFlagPair( SpriteData.partValue[ sprite ] );
							
							
							// This local roomIndex hides the roomIndex field for the rest of this
							// block.
							int roomIndex = GameData.byteTable[ SpriteData.partValue[ SpriteData.partStart[ entry ] + 1 ]];
							// The room number is (difficulty + 1) * 100 + roomIndex + 1, so
							// difficulty 1 with roomIndex 4 shows 205.
							loadHint("Комната " + ( ( ( difficulty + 1 ) * 100 ) + roomIndex + 1 ) + " открыта." );		
							clear = true;
						}
						else
						{	
							if( GameData.shortValues[ dialogBytes[ index ] ] == 34 && SpriteData.partValue[ sprite ] == 31 )		
							{
								showMessage("Анна, \"Ключ не подходит! Интересно, есть ли другая дверь для Комнаты 205?\"", 29);	
								
								changeState( (byte) 13 );
								
								// The break leaves clear false, so the wrong key stays in the
								// inventory.
								break;
							}
														
							else if( !GameData.boolBuffer[ SpriteData.partValue[ sprite ] ] )
							{
								loadHint("Заперто." );
							}
						}
					}
				}
				break;	
			
			case 4:
										
				// Both deadlines are reset before any text is shown.
				deadline = deadline2 = -1;			
				
				switch( chapter )
				{
					case 1:					
	
						caption2 = "ИСТОРИЯ";
						showText("Особняк принадлежит Брауна" +
								 "м с 1850.\n Брауны также владеют фабр" +
								 "икой. Женщины в семье Бр" +
								 "ауно" +
								 "в также работают на фабрике.\n" +
								 "Брауны любят путешествовать в Ро" +
								 "ждест" +
								 "во.");					
								
						break;
	
					case 2:
	
						caption2 = "РЕГИСТР. КНИГА";
						showText( "23 декабря 1895\n" +
								  "Погода: Ветренная/ 29} \n" +
								  "Ночью сильный юго-западный ветер" +
								  ". Необходимо взять это во в" +
								  "нимание, выбирая место, чтобы " +
								  "бросить якорь.");	
						
						break;

					case 3:
					
						caption2 = "РЕГИСТР. КНИГА";
						showText( "24 декабря 1895\n" +
								  "Погода: Сильная облачность/ 14} \n" +
								  "Канун рождества был серый и неясн" +
								  "ый. С" +
								  "корости судна снизилась до 4 у" +
								  "злов или даже ниже. Море всё ещ" +
								  "ё бушует. Повар подготовил боль" +
								  "шо" +
								  "й Рождественский обед мне и друг" +
								  "им пассажирам. ");

						break;
						
					case 4:				
						
						caption2 = "ЗАГАДКА СУДНА";
						loadHint("Соберите 5 частей загадки, чтобы решить Загадку о Судне.");
						showText("ЗАГАДКА");
						
						break;
				}	
				
				break;
				
			case 25:
			
				showText("23 декабря 1895\n" +
						  "Погода: Ветренная/ 29} \n" +
						  "Ночью сильный юго-западный ветер" +
						  ". Необходимо взять это во в" +
						  "нимание, выбирая место, чтобы " +
						  "бросить якорь.");	
				
				break;		
							
			case 24:
			
				showText("24 декабря 1895\n" +
						  "Погода: Сильная облачность/ 14} \n" +
						  "Канун рождества был серый и неясн" +
						  "ый. С" +
						  "корости судна снизилась до 4 у" +
						  "злов или даже ниже. Море всё ещ" +
						  "ё бушует. Повар подготовил боль" +
						  "шо" +
						  "й Рождественский обед мне и друг" +
						  "им пассажирам. ");					
						  
				break;
			
			case 12:
				
				// Saving is refused at difficulty 2, and the action is held for 40 frames.
				if( difficulty == 2 )
				{
					showMessage( "Вы не можете сохраняться на 3-м Этаже.\n" + 
							"Пожалуйста, перейдите на 2-ой Этаж, если вы хотит" +
							"е сохранить свой прогресс.", 46);
					
					baseTick = frameCounter + 40;
					busy = true;
					
				}
				else
				{	
					loadHint("Игра сохранена");
					
					// Scans this room's entries. Any byteTable3 value below 4 blocks the save, and
					// the early return also keeps the item.
					for( int x = GameData.byteTable2[ roomIndex ]; x < GameData.byteTable2[ roomIndex + 1 ]; x++ )	
					{
						if( GameData.byteTable3[ x ] < 4 )
						{	
							loadHint("Вы не можете сохраняться, когда в комнате призраки.");
							return;
						}
					}
					
					saveState();					
				}
	
				break;

			case 15:
			
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
					int sprite = SpriteData.partStart[ entry ];
					if( entry == 37 )
					{
						GameData.boolFlags[SpriteData.partValue[sprite]] = true;						
						GameData.byteSlots[SpriteData.partValue[sprite]]++;
						clear = true;
						
						if( !GameData.boolBuffer[ 27 ] )
						{	
							
							showMessage("Анна, \"Кажется, поблизости о" +
										"ткрылась дверь.\"", 29);	
										
							changeState( (byte) 13 );
						}
						
						setFlagPair( 27 );
						loadHint("Комната  201 открыта!" );
					}
				}			
			
				break;
			
			case 13:
			
				// Only works below 100 energy. The item is removed only after knockCount uses,
				// when it reaches zero.
				if( energy < 100 )
				{
					knockCount--;				
					loadHint("Силы восстановлены" );
					
					// Capped at 100, so 70 becomes 100 and the byte cast cannot overflow.
					energy = (byte)min( 100, energy + 50 );		
					
					if( knockCount == 0 )
					{
						clear = true;					
					}				
				}
				break;
			
			case 16:
			
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
					int sprite = SpriteData.partStart[ entry ];
					if( entry == 29 )
					{
						GameData.boolFlags[SpriteData.partValue[sprite]] = true;						
						GameData.byteSlots[SpriteData.partValue[sprite]]++;
						clear = true;
						collectItem( (byte)41 );
						showMessage("Злая кукла, \" Смерть! Глупцы просят про" +
								  "щения за грехи. УМРИ! \"", 104);
								  
						changeState( (byte) 13 );
					}
				}			
			
				break;	
				
				case 8:
							
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
					int sprite = SpriteData.partStart[ entry ];
					if( SpriteData.partType[sprite] == 8 && SpriteData.partValue[sprite] == 0 )
					{
						GameData.byteSlots[SpriteData.partValue[ sprite ]]++;
						clear = true;					
						
						// The item is collected only on the second use, when the slot count
						// reaches 2.
						if( GameData.byteSlots[SpriteData.partValue[ sprite ]] == 2 )
						{
							collectItem( (byte) 2 );	
						}
					}	
				}
				
				break;				
				
				case 26:
				{
					for( int x = GameData.byteTable2[ roomIndex ]; x < GameData.byteTable2[ roomIndex + 1 ]; x++ )	
					{
						// Hit box: x within 70 either side (20 + 50) and y strictly within 10.
						// Every matching entry in the room is handled, not only the first.
						if( targetX - 20 < GameData.intBuffer3[ x ]  + 50 && targetX + 20  > GameData.intBuffer3[ x ] - 50 && targetY < GameData.intBuffer4[ x ] + 10 && targetY > GameData.intBuffer4[ x ] - 10)
						{	
							// Setting 4 moves the entry out of the below-4 range that blocks
							// saving.
							GameData.byteTable3[ x ] = 4;
							choiceIndex =  frameCounter + 10;
							
							clear = true;
							collectItem( (byte) 8 );	
						
							showMessage("Призрак, \"Спасибо! Я надеюсь, чт" +
									  "о я встречу мисс Браун в дру" +
									  "гом мире.\"",-1);
									  
							changeState( (byte) 13 );	
							busy = true;
						}
					}	
				}
				
				break;
				
				case 5:
				case 6:
				case 7:
								
						// Trap kinds pass the raw inventory byte through and never clear the
						// entry.
						startTrap( dialogBytes[ index ] );
						break;
				case 9:				
								
						// Runs whether or not an object is in range.
						startAction( GameData.keyHints[ 31 ] );
						
						if( collisionIndex != -1 )
						{		
							int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
							int sprite = SpriteData.partStart[ entry ];
							if( entry == 105 )
							{
								clear = true;
								
								
								setFlagPair( SpriteData.partValue[ sprite ] );
								
								
								int roomIndex = GameData.byteTable[ SpriteData.partValue[ SpriteData.partStart[ entry ] + 1 ]];
								loadHint("Комната " + ( ( ( difficulty + 1 ) * 100 ) + roomIndex + 1 ) + " открыта." );									
							}
						}
						
						break;		
						
				case 11:	
				
								
						if( collisionIndex != -1 )
						{		
							int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
							int sprite = SpriteData.partStart[ entry ];
							if( entry == 32 )
							{
								clear = true;
								GameData.boolFlags[SpriteData.partValue[sprite]] = true;					
								collectItem( (byte) 9 );
							}
						}						
						
						break;		
						
				case 20:
				
					if( collisionIndex != -1 )
					{		
						int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
						int sprite = SpriteData.partStart[ entry ];
						if( entry == 20 )
						{
							GameData.boolFlags[SpriteData.partValue[sprite]] = true;						
							collectItem( (byte) 11 );
							collectItem( (byte) 12 );
							loadHint("Вы нашли Ключ 204 и Ключ 205!");
						}
						else if( entry == 44  )
						{
							GameData.boolFlags[SpriteData.partValue[sprite]] = true;
							collectItem( (byte) 16 );
						}
					}						
						
					break;
					
			case 21:
				
				showText( "26 декабря 1895\n" +
						  "500 человек погибло в Рождественском Корабле" +
						  "крушении.\n\n" +
						  "Судно, названное Надеждой, " +
						  "быстро заполнилось водой.... Капитан и пассажиры нашли убежище в небольшой шлюпке... но и она утонула... 500 человек погибло. Только 8-летняя девочка осталась в живых. ");					
						  
				caption2 = "Газета";
				
				break;
				
			case 23:
				
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
					int sprite = SpriteData.partStart[ entry ];
					if( entry == 53 )
					{							
						setDelay( 0xFFFFFF );
						showMessage("Собрание кукол окончено. Всё уре" +
										  "гулировано.", -1);
										  
						changeState( (byte) 13 );
								
						GameData.boolFlags[SpriteData.partValue[sprite]] = true;
						GameData.byteSlots[SpriteData.partValue[sprite]]++;
						clear = true;
						collectItem( (byte) 55 );
					}
				}			
			
				break;
					
				case 22:

					if( collisionIndex != -1 )
					{		
						int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
						int sprite = SpriteData.partStart[ entry ];
						if( entry == 40 )
						{
							GameData.boolFlags[SpriteData.partValue[sprite]] = true;						
							GameData.byteSlots[SpriteData.partValue[sprite]]++;
							clear = true;							
							
							setFlagPair( 44 );
							
							loadHint("Комната  210 открыта!" );									
							
							showMessage("Анна, \" Кажется я слышу, что по" +
										  "близости открылась дверь .\"", 29);
	
							changeState( (byte) 13 );	
							setFlagPair( 44 );
						}
					}
					
					break;
			
			case 17:
			case 18:
			case 19:
			
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.floorObjects[ difficulty << 1 ][ collisionIndex ];
					int sprite = SpriteData.partStart[ entry ];
					if( entry == 8 ||  entry == 16 || entry == 18 )
					{
						// Kind k matches part value k - 16, so 17, 18 and 19 map to 1, 2 and 3.
						// These are the flags checked below.
						if( SpriteData.partValue[ sprite ] == -GameData.itemKinds[ dialogBytes[ index ] ] - 17 + 1 ) 
						{
							GameData.byteSlots[ SpriteData.partValue[ sprite ] ] = SpriteData.partValue[ sprite ];
							clear = true;
							GameData.boolFlags[SpriteData.partValue[sprite]] = true;
							loadHint("Анна, \" Теперь всё на своём месте. \"" );			
						}
						else
						{	
							// A wrong book on a shelf that is already filled still gets the "in
							// place" hint.
							if( GameData.boolFlags[ SpriteData.partValue[ sprite ] ] )
								loadHint("Анна, \" Теперь всё на своём месте. \"" );		
								
							else	
								loadHint("Анна, \" Эта книга должна находиться не здесь. \"" );	
						}
					}
					
					// Checked after every use of kinds 17–19 with an object in range, not only
					// after the one that places a book.
					if( GameData.boolFlags[ 1 ] && GameData.boolFlags[ 2 ] && GameData.boolFlags[ 3 ] )
					{
						collectItem( (byte) 6 );
						collectItem( (byte) 7 );
						collectItem( (byte) 30 );
						loadHint("Теперь все книжные полки в порядке.\n" +
								"Вы нашли ключ 108 и ключ 113!\n" +
								"Вы нашли нож!" );
								
						// Holds a 120-frame deadline after the reward.
						deadline2 = frameCounter + 120;
					}
				}
				
				break;

		}
		
		// remove the used entry and shift the rest down
		if( clear )
		{
			for( ; index < itemCount - 1 ; index++ )
			{
				dialogBytes[ index  ] = dialogBytes[ index + 1 ];
			}
			
			// The vacated last slot is marked -1 after the shift.
			dialogBytes[ index ] = -1;
			
			itemCount--;
			
			// Moves the list window back one step, keeping chainOffset at chainIndex * 50:
			// chainIndex 3 becomes 2 with offset 100.
			if( chainIndex > 0 )
			{
				chainIndex--;
				chainOffset = chainIndex * 50;
			}
		}
	}
}
