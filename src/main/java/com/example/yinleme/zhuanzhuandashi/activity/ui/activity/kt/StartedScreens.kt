package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Screens that the pickers and other screens only start. Their own tools are not part of these sources: each one
 * opens and shows the title (else the path) it was given.
 */
open class StartedScreen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra("title") ?: intent.getStringExtra("path") ?: "" })
    }
}

class PdfMergeActivity : StartedScreen()
class MergeFileActivity : StartedScreen()
class TbsWebviewActivity : StartedScreen()
class PdfToImageActivity : StartedScreen()
class PdfSplitActivity : StartedScreen()
class PdfSignActivity : StartedScreen()
class PdfToWordActivity : StartedScreen()
class CadListActivity : StartedScreen()
class ImageYuLanActivity : StartedScreen()
class LookTextActivity : StartedScreen()
