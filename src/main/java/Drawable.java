/**
 * Constants for implementing classes: two size tables, named as widths and heights, and 68 image
 * resource paths, each commented with its array index. Inserting or removing a path shifts the
 * index of every later path, so those index comments must be kept in step. The path "/cross.png"
 * appears twice, at index 19 and index 53, so both indexes name the same file. Every path is
 * absolute, starting with a slash.
 */
public interface Drawable {
    /**
     * Both background size tables hold ten values.
     */
    int[] backgroundWidths = {115, 89, 115, 115, 115, 109, 115, 171, 170, 106};
    int[] backgroundHeights = {124, 89, 124, 124, 124, 118, 124, 180, 170, 104};

    String[] imagePaths = {
            "/ingame_bg.png", // 0
            "/fdglogo.png", // 1
            "/title.png", // 2
            "/load_image.png", // 3
            "/ingame_classic.png", // 4
            "/ingame_mini.png", // 5
            "/ingame_neighbors.png", // 6
            "/ingame_evenodd.png", // 7
            "/ingame_cross.png", // 8
            "/ingame_8x8.png", // 9
            "/ingame_chars.png", // 10
            "/ingame_kakuro.png", // 11
            "/ingame_picture.png", // 12
            "/blocks_white.png", // 13
            "/blocks_blue.png", // 14
            "/blocks_lightblue.png", // 15
            "/effect-blocks.png", // 16
            "/notieren_white.png", // 17
            "/notieren_lightblue.png", // 18
            "/cross.png", // 19
            "/blocks_red.png", // 20
            "/rahmen.png", // 21
            "/clock.png", // 22
            "/neighbors.png", // 23
            "/arrows_yellow.png", // 24
            "/picture_frame.png", // 25
            "/picture_block.png", // 26
            "/picture_hint.png", // 27
            "/picture_bar_vert.png", // 28
            "/picture_bar_hori.png", // 29
            "/kakuro_blocks.png", // 30
            "/small_numbers_blue.png", // 31
            "/small_numbers_white.png", // 32
            "/background.png", // 33
            "/bling.png", // 34
            "/putcell.png", // 35
            "/solved.png", // 36
            "/blocks_white_shaded.png", // 37
            "/blocks_blue_shaded.png", // 38
            "/blocks_lightblue_shaded.png", // 39
            "/blocks_red_shaded.png", // 40
            "/blocks_darkred.png", // 41
            "/notieren_zahlen.png", // 42
            "/clear.png", // 43
            "/operator.png", // 44
            "/icons-score.png", // 45
            "/bobbycarrot5.png", // 46
            "/mrmajong2.png", // 47
            "/hint.png", // 48
            "/hint-icon.png", // 49
            "/flags.png", // 50
            "/16er-bilder.png", // 51
            "/blocks.png", // 52
            "/cross.png", // 53
            "/ingame_picture_small.png", // 54
            "/blocks_big.png", // 55
            "/effect-blocks_big.png", // 56
            "/frame_big.png", // 57
            "/menu_blocks.png", // 58
            "/numbers_blue.png", // 59
            "/numbers_red.png", // 60
            "/small_numbers_grey.png", // 61
            "/bling_big.png", // 62
            "/question.png", // 63
            "/leiste.png", // 64
            "/buttons.png", // 65
            "/notieren_zahlen_light.png", // 66
            "/efusion.png" // 67
    };
}
