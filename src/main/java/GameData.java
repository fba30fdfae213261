public final class GameData {
    
    
    /**
     * Left null here, like every non-final array below without an initializer, so it must be
     * assigned before it is read.
     */
    public static  int[] roomVisitFrames;
    
    
    /**
     * Fixed at 16 entries each, so valid indices are 0 to 15.
     */
    public static boolean[] puzzleDone = new boolean[16];
    public static  byte[] puzzleSteps = new byte[16];
    
    /**
     * Indexed in parallel with itemNames, itemDescriptions and itemParams. All four hold 61 entries, one
     * per item id, so a new item must be appended to each of them. For example, index 17 is an
     * elixir: itemKinds[17] is 13 and itemParams[17] is 3, and every elixir entry repeats that
     * pair.
     */
    public static  byte[] itemKinds = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 13, 12, 10, 4, 8, 8, 14, 13, 
        5, 13, 17, 18, 19, 11, 9, 15, 6, 16, 13, 13, 20, 21, 13, 22, 23, 13, 24, 13, 7, 13, 3, 25, 1, 13, 13, 13, 13, 26, 3, 27, 27, 27, 27, 27};
    
    public static final short[] itemParams;
    public static final String[] itemNames;
    public static final String[] itemDescriptions;
    public static final String[] objectTexts;
    
    
    public static  boolean[] doorUnlocked;
    
    
    
    public static short[] roomDoorObjects;
    public static  byte[] doorPartners;
    public static  short[] doorArrivalX;
    public static short[] doorArrivalY;
    public static  byte[] doorRooms;
    public static  byte[] roomEntityStarts;
    public static byte[] entityModes;
    public static  int[] entitySpawnX;
    public static int[] entitySpawnY;
    public static  int[] entityX;
    public static int[] entityY;
    /**
     * Final, so the 4-entry array itself can't be replaced; only its zeroed entries change.
     */
    public static final int[] floorFirstEntity;
    public static  boolean[] entityAlive;
    /**
     * These three byte arrays and floorFirstRoom each get 3 entries in the static block.
     */
    public static byte[] floorRoomCounts;
    public static  byte[] stateBytes;
    public static int counter;
    public static byte[] floorEntityCounts;
    public static short[] roomFirstColumns;
    public static short[] roomWidths;
    public static byte[] roomDoorStarts;
    public static short[] floorFirstRoom;
    public static short[] roomMapX;
    public static short[] roomMapY;
    public static short shortState1;
    public static short shortState2;
    public static short shortState3;
    public static short shortState4;
    public static byte rightmostRoom;
    public static byte leftmostRoom;
    public static byte lowestRoom;
    public static byte highestRoom;
    /**
     * Per floor (0..2), filled by init(); SpriteData.loadLevel points the floor-local tables at
     * one row of each: roomEntityStarts, roomWidths, roomFirstColumns, roomDoorStarts and
     * roomDoorObjects (a room's door objects on the map), entitySpawnX, entitySpawnY and
     * rightmostRoom..highestRoom (the rooms at the map's edges).
     */
    public static byte[][] floorEntityStarts, floorMarkerStarts, floorEdgeRooms;
    public static short[][] floorRoomWidths, floorRoomColumns, floorMarkers;
    public static int[][] floorSpawnX, floorSpawnY;
    
    static {
        // The final arrays must be assigned exactly once, here. The first 17 names are keys, and
        // the last five are riddle entries.
        itemNames = new String[] {"Ключ 102", "Ключ 104", "Ключ 105", "Ключ 103", "Ключ 106", "Ключ 107", "Ключ 108", "Ключ 113", "Ключ 110", "Ключ 109", "Ключ 203", "Ключ 204", "Ключ 205", "Ключ 206", "Ключ 208", "Ключ 213", 
        "Ключ 214", "Эликсир", "Сохраняющая книга", "Карта", "Регистр. Книга", "Золотой кубок", "Золотой кубок", "Падающие Кольца", "Эликсир", "Падающие Кольца", "Эликсир", "Жёлтая книга", "Чёрная книга", "Синяя книга", "Нож", "Заметка", "Часы", "Сила Колебания", "Кукла", "Эликсир", "Эликсир", 
        "Проволока", "Газета", "Эликсир", "Щит", "Верёвка", "Эликсир", "Страница регистрационной книги", "Эликсир", "Смертельная ловушка", "Эликсир", "Ключ 304", "Страница регистрационной книги", "Ключ 111", "Эликсир", "Эликсир", "Эликсир", 
        "Эликсир", "Письмо Даниелю", "Ключ 306", "ЗАГАДКА 1", "ЗАГАДКА 2", "ЗАГАДКА 3", "ЗАГАДКА 4", "ЗАГАДКА 5"};
        itemDescriptions = new String[] {"Ключ от 102", "Ключ от 104", "Ключ от 105", "Ключ от 103", "Ключ от 106", "Ключ от 107", "Ключ от 108", "Ключ от 113", "Ключ от 110", "Ключ от 109", "Ключ от 203", 
        "Ключ от 204", "Ключ от 205", "Ключ от 206", "Ключ от 208", "Ключ от 213", "Ключ от 214", "Восстанавливает ваши силы.", "Сохраняет ваш игровой прогресс.", "План помещения данного этажа.", "Порванный навигационный журнал. Новые страницы могут быть добавлены к нему.", "Золотой кубок со святыми рисунками.", "Золотой кубок со святыми рисунками.", 
        "Падающие Кольца", "Восстанавливает ваши силы.", "Падающие Кольца", "Восстанавливает ваши силы.", "Книга в жёлтом переплёте. Роман о Кораблекрушении.", "Книга в чёрном переплёте. Роман о Черной смерти.", "Книга в синем переплёте. Роман о печали в Рождество.", "Нож", "\"408-562\"", "Часы сборки 17-го века. Все ещё тикают.", "Сила Колебания", "Кукла со злым лицом.", "Восстанавливает ваши силы.", "Восстанавливает ваши силы.", "Инструмент, чтобы вырывать и устанавливать.", 
        "Вырезка о кораблекрушении в Рождество 1895 года.", "Восстанавливает ваши силы.", "Щит защищающий храбрых воинов от зла.", "Инструмент, чтобы связывать и вешать.", "Восстанавливает ваши силы.", "Порванный навигационный журнал. Новые страницы могут быть добавлены к нему.", "Восстанавливает ваши силы.", "Смертельная ловушка", "Восстанавливает ваши силы.", "Ключ от 304", "Порванный навигационный журнал. Новые страницы могут быть добавлены к нему.", "Ключ от 111", "Восстанавливает ваши силы.", "Восстанавливает ваши силы.", "Восстанавливает ваши силы.", "Восстанавливает ваши силы.",
        "Письмо Дэниелю, запечатанное с поцелуем.", "Ключ от 306", "", "", "", "", ""};
        objectTexts = new String[] {"Поместите два святых предмета на печи.", "Анна, \" Здесь должна быть книга...\""};
        // Same order as itemKinds. For example, index 25 (Падающие Кольца) holds 15000 and has
        // kind 5.
        itemParams = new short[] {
            10, 9, 6, 7, 3, 1, 12, 21, 16, 15, 
            28, 30, 34, 36, 38, 50, 52, 3, -1, -1, 
            -1, -1, -1, -1, 3, 15000, 3, -1, -1, -1, 
            -1, -1, -1, 20001, -1, 3, 3, -1, -1, 3, 
            -1, -1, 3, -1, 3, 15000, 3, 62, -1, 20, 
            3, 3, 3, 3, -1, 64, -1, -1, -1, -1,
            -1
        };
        floorFirstEntity =new int[4];
        GameData.floorRoomCounts = new byte[3];
        GameData.stateBytes = new byte[3];
        GameData.floorEntityCounts = new byte[3];
        GameData.floorFirstRoom = new short[3];
    }
    /**
     * Fills the tables left null above. Called once, by the GameScreen constructor, before
     * startNewGame or loadState; SpriteData.loadLevel then puts a floor's own tables in place.
     */
    public static void init() {
        // Floors 0..2 (R101-R113, R201-R215, R301-R306): rooms, first global room, entities.
        floorRoomCounts = new byte[] {13, 15, 6};
        floorFirstRoom = new short[] {0, 13, 28};
        floorEntityCounts = new byte[] {3, 4, 5};
        int[] first = {0, 3, 7, 12};
        for (int i = 0; i < 4; i++) {
            floorFirstEntity[i] = first[i];
        }
        roomVisitFrames = new int[34];
        doorUnlocked = new boolean[68];
        // Per door id: the partner door, the room (on its own floor) that holds it, and the
        // point where a player coming through its partner arrives: 40 px left of the door, below
        // the mats, so that a scripted walk up and left (event 0) does not step back through it.
        doorPartners = new byte[] {
            1, 0, 3, 2, 6, 7, 4, 5, 9, 8, 11, 10, 13, 12, 15, 14, 17, 16, 22, 20,
            19, 23, 18, 21, 25, 24, 27, 26, 29, 28, 32, 31, 30, 0, 35, 34, 37, 36, 39, 38,
            41, 40, 43, 42, 45, 44, 47, 46, 49, 48, 51, 50, 53, 52, 55, 54, 57, 56, 59, 58,
            61, 60, 65, 66, 67, 62, 63, 64};
        doorRooms = new byte[] {
            6, 0, 5, 0, 4, 2, 0, 0, 3, 0, 0, 1, 0, 7, 8, 0, 0, 9, 0, 10,
            0, 0, 11, 12, 12, 1, 0, 1, 1, 2, 1, 2, 3, 0, 1, 4, 1, 5, 1, 7,
            1, 6, 1, 8, 8, 9, 1, 10, 1, 11, 1, 12, 1, 13, 13, 14, 14, 0, 0, 1,
            1, 2, 2, 3, 4, 3, 4, 5};
        doorArrivalX = new short[] {
            60, 620, 60, 540, 380, 60, 380, 460, 60, 300, 140, 60, 700, 60, 60, 780, 860, 60, 1020, 60,
            940, 1100, 60, 60, 340, 60, 60, 300, 380, 60, 460, 220, 60, 0, 540, 60, 620, 60, 700, 60,
            780, 60, 860, 60, 380, 60, 940, 60, 1020, 60, 1100, 60, 1180, 60, 380, 60, 340, 60, 340, 60,
            340, 60, 340, 340, 380, 60, 60, 60};
        doorArrivalY = new short[] {
            212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212,
            212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 0, 212, 212, 212, 212, 212, 212,
            212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212, 212,
            212, 212, 212, 212, 212, 212, 212, 212};
        // Per global room: its place on the floor map (x in world units, y in map pixels).
        roomMapX = new short[] {
            0, 0, 560, 1120, 1680, 2240, 2800, 3360, 3920, 4480, 5040, 5600, 6160, 0, 0, 560, 1120, 1680, 2240, 2800,
            3360, 3920, 4480, 5040, 5600, 6160, 6720, 7280, 0, 560, 1120, 1680, 2240, 2800};
        roomMapY = new short[] {
            0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 0, 10, 10, 10, 10, 10,
            10, 10, 10, 10, 10, 10, 10, 10, 0, 0, 0, 0, 0, 0};
        entityAlive = new boolean[floorFirstEntity[3]];
        // Per floor, the sources of roomEntityStarts, roomWidths, roomFirstColumns, roomDoorStarts,
        // roomDoorObjects, entitySpawnX, entitySpawnY and rightmostRoom..highestRoom.
        floorEntityStarts = new byte[][] {
            {0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3},
            {0, 0, 0, 0, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 4, 4},
            {0, 1, 1, 2, 4, 4, 5}};
        floorRoomWidths = new short[][] {
            {1200, 480, 480, 480, 480, 480, 480, 480, 480, 480, 480, 480, 480},
            {480, 1280, 480, 480, 480, 480, 480, 480, 480, 480, 480, 480, 480, 480, 480},
            {480, 480, 480, 480, 480, 480}};
        floorRoomColumns = new short[][] {
            {0, 30, 42, 54, 66, 78, 90, 102, 114, 126, 138, 150, 162},
            {0, 12, 44, 56, 68, 80, 92, 104, 116, 128, 140, 152, 164, 176, 188},
            {0, 12, 24, 36, 48, 60}};
        floorMarkerStarts = new byte[][] {
            {0, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25},
            {0, 1, 14, 16, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27, 29, 31},
            {0, 2, 4, 6, 8, 10, 11}};
        floorMarkers = new short[][] {
            {1, 3, 4, 5, 6, 7, 9, 10, 11, 105, 12, 13, 14, 19, 22, 26, 27, 28, 31, 34,
             38, 42, 46, 48, 109},
            {50, 110, 54, 55, 56, 57, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 71, 73, 76, 79,
             82, 85, 86, 87, 90, 93, 94, 96, 97, 98, 141},
            {142, 99, 100, 101, 102, 103, 104, 106, 107, 108, 111}};
        floorSpawnX = new int[][] {
            {400, 100, 300},
            {360, 300, 380, 340},
            {300, 300, 260, 340, 360}};
        floorSpawnY = new int[][] {
            {212, 200, 212},
            {212, 200, 224, 212},
            {212, 212, 200, 224, 212}};
        floorEdgeRooms = new byte[][] {
            {12, 0, 1, 0},
            {14, 0, 0, 1},
            {5, 0, 0, 0}};
    }

    /**
     * Zeroes counter and every entry of floorRoomCounts, stateBytes and floorEntityCounts. floorFirstRoom and
     * the other state fields keep their values.
     */
    public static void resetCounters() {
        GameData.counter = 0;
        for (int i = 0; i < GameData.floorRoomCounts.length; ++i) {
            GameData.floorRoomCounts[i] = 0;
        }
        for (int i = 0; i < GameData.stateBytes.length; ++i) {
            GameData.stateBytes[i] = 0;
        }
        for (int i = 0; i < GameData.floorEntityCounts.length; ++i) {
            GameData.floorEntityCounts[i] = 0;
        }
    }
}
