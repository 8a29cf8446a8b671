package com.allevia.quran.reciters

/**
 * One reciter: ServerName identifies it, RealName and EnglishName are shown, and the icon file at
 * iconPath is shown instead of the image at ImgUrl when there is one.
 */
data class AuthorClass(
    val ServerName: String,
    val RealName: String,
    val EnglishName: String,
    val ImgUrl: String,
    val iconPath: String,
)
