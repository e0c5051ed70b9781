package br.com.albeto.projection.profile

/**
 * Only item and style are required; text is empty, the icon NONE and the status null unless set.
 */
data class RailBlockContent(
    val item: RailItem,
    val style: RailBlockStyle,
    /** Valor grande no centro. */
    val main: String = "",
    /** Unidade ao lado do número; vazio quando o valor já traz a unidade. */
    val unit: String = "",
    /** Ícone do bloco (NONE → só o [main]). */
    val icon: RailIcon = RailIcon.NONE,
    /** Legenda sob o ícone. */
    val caption: String = "",
    /** 1ª e 2ª letra exibidas pelo bloco. */
    val firstLetter: String = "",
    val secondLetter: String = "",
    /** Nível de status; null quando não há. */
    val status: RailStatus? = null,
)
