package com.galvivo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.annotation.IntRange
import androidx.annotation.Px
import androidx.appcompat.widget.AppCompatTextView
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

class HiveTextView: AppCompatTextView {
    // 단어 단위 강제 줄바꿈 사용 여부
    var forceLineBreak : Boolean = false

    private var syncLineHeight : Int = 0

    constructor( context: Context ) : super( context ) {
        this.onCreateView( null, 0 )
    }

    constructor( context: Context, attrs: AttributeSet? ) : super( context, attrs ) {
        this.onCreateView( attrs, 0 )
    }

    constructor( context: Context, attrs: AttributeSet?, defStyleAttr: Int ) : super( context, attrs, defStyleAttr ) {
        this.onCreateView( attrs, defStyleAttr )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if( this.forceLineBreak ) {
            forceLineBreak()
        }
    }

    private fun onCreateView( attrs: AttributeSet?, defStyleAttr: Int ) {
        try {
            val ta = context.obtainStyledAttributes( attrs, R.styleable.HiveTextView, defStyleAttr, 0 )

            this.forceLineBreak = ta.getBoolean( R.styleable.HiveTextView_forceLineBreak, false )
            this.syncLineHeight = ta.getDimension( R.styleable.HiveTextView_syncLineHeight, 0f ).toInt()

            ta.recycle()
        } catch (e : Exception) {
            Logger.w("[HiveTextView] onCreateView() \ne: ${e.message}")
        }

        // Line spacing is applied once, after the attributes are read. A failed read leaves it at
        // 0, which skips this step.
        if( this.syncLineHeight !=0 ) setSyncLineHeight( syncLineHeight )
    }

    private var lastMeasuredWidth = 0

    private var sourceText: String = ""
    private var wrappedText: String? = null

    private fun forceLineBreak() {
        // The text is rewritten only when the measured width changes, because setText triggers
        // another draw. Without this check, every onDraw would rebuild the text and loop.
        val limitWidth = measuredWidth - paddingLeft - paddingRight
        if( lastMeasuredWidth != limitWidth ) {
            lastMeasuredWidth = limitWidth
        } else return

        val source = if( text.toString() == wrappedText ) sourceText else text.toString()

        val sb = StringBuilder()
        val line = StringBuilder()

        var remainderPrev = 0

        // Words are split on single spaces only. Runs of spaces give empty words, and existing
        // newlines stay inside their words.
        for ( word in source.split(" ") ) {
            val text = line.toString()

            if( line.isEmpty() && remainderPrev == 0 ) {
                // 첫 단어 추가
                line.append(word)
                // 첫 줄 세팅: 단어의 길이가 남은 너비 보다 클 경우 처리부터 한다.
                val width = paint.measureText( line.toString() ).toInt()

                // 단어의 길이가 너비보다 넓은 경우 처리
                if ( width > limitWidth ) {
                    sb.append( line.toString() )
                    line.clear()
                    // 단어의 길이를 제외한 남은 너비값 세팅
                    remainderPrev = width % limitWidth
                }
                continue
            }

            // 남은 줄 너비에 단어의 너비를 추가 했을 시 너비를 초과하지 않는 경우, 공백과 함께 이전 문자열에 더해준다.
            val remainderWidth = limitWidth - remainderPrev - paint.measureText( text )
            // 공백을 포함한 단어의 너비
            val wordRect = paint.measureText( " $word" ).toInt()

            // The width check is strict, so a word that exactly fills the remaining width moves to
            // the next line.
            if ( remainderWidth > wordRect ) {
                line.append( " ").append( word )
                continue
            }

            // 남은 너비보다 공백을 포함한 단어 길이가 더 길 경우 줄바꿈 처리
            line.append("\n")
            sb.append( line.toString() )
            line.clear()

            // 이전 문자열을 가져와 기록한 다음 남은 너비를 계산하여 다시 기록 한다.
            val rect = paint.measureText( word ).toInt()

            // 단어의 길이가 너비보다 넓은 경우 처리
            if ( limitWidth < rect ) {
                sb.append( word )
                remainderPrev = rect % limitWidth
            } else {
                // 단어의 길이가 너비보다 작은 경우 처리
                line.append( word )
                remainderPrev = 0
            }
        }

        // 마지막 처리의 경우 line 에 들어있는 문자열 처리
        if ( line.isNotEmpty() ) {
            sb.append( line.toString() )
            line.clear()
        }

        // Every line break this method adds becomes part of the text. The next rewrite, on a new
        // width, starts from the text as it was before these breaks were added.
        sourceText = source
        wrappedText = sb.toString()
        this.setText( sb.toString() )
    }

    fun setSyncLineHeight( @IntRange(from = 0) @Px lineHeight : Int ) {
        if( lineHeight < 0 ) return

        // The extra spacing is the target height minus the font's natural line height. Example:
        // target 60 and font metrics 48 gives 12 px of added spacing, and a negative result
        // tightens the lines.
        val lineHeightExtra = lineHeight - paint.getFontMetricsInt( null )

        if( lineHeightExtra != 0 ) {
            this.setLineSpacing( lineHeightExtra.toFloat(), 1f )
        }
    }
}
