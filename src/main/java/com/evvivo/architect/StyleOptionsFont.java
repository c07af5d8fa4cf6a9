package com.evvivo.architect;

@SuppressWarnings("unused")
class StyleOptionsFont {
	
	private final int fontStyle;
	private final int fontColor;
	private final int backgroundColor;
	
	
	/** StyleOptionsFont
	 * 
	 * @param fontStyle see android.graphics.Typeface
	 * @param fontColor RGBA color as an int (shifts for R,G,B, and A are 24, 16, 8, 0)
	 * @param backgroundColor RGBA color as an int (shifts for R,G,B, and A are 24, 16, 8, 0)
	 * */
	public StyleOptionsFont(final int fontStyle, final int fontColor, final int backgroundColor){
		
		this.fontStyle = fontStyle;		
		// rotate RGBA into ARGB
		this.fontColor = fontColor>>>8 | fontColor<<24;		
		// For example, 0x11223344 becomes 0x44112233. >>> keeps sign bits out of the top byte.
		this.backgroundColor = backgroundColor>>>8 | backgroundColor<<24;
	}
	
	/** getBackgroundColor
	 * @return ARGB color as an int (shifts for A,R,G,B are 24,16,8,0) 
	 * */
	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	/** getFontColor
	 * 
	 * @return ARGB color as an int (shifts for A,R,G,B are 24,16,8,0)
	 * */
	public int getFontColor() {
		return this.fontColor;
	}

	/** getFontStyle
	 * 
	 * @return int which style should be used for the font. they ints used for this are the same as in {@link android.graphics.Typeface} like NORMAL, BOLD, ITALIC, BOLD_ITALIC 
	 * */
	public int getFontStyle() {
		return this.fontStyle;
	}
}
