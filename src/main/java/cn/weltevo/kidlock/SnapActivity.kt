package cn.weltevo.kidlock

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import java.io.File

/**
 * 拍错题：拍一张照片，在上面框出错题（最多 Snaps.MAX_BOXES 道），可以旋转，
 * 发送后交给 Snaps 排队上传。取消或没拍成就什么都不留。
 *
 * raw 是相机写的原片，photo 是 Snaps.normalize 出来的上传件，都在 Snaps.workDir 里；
 * 发送时 photo 交给 Snaps.add，其余情况在关掉页面时删掉。
 */
class SnapActivity : AppCompatActivity() {

    companion object {
        fun open(ctx: Context, subjectId: Int) =
            ctx.startActivity(Intent(ctx, SnapActivity::class.java).putExtra("subject", subjectId))
    }

    private lateinit var editor: BoxEditorView
    private lateinit var hint: TextView
    private lateinit var btnSend: MaterialButton
    private var raw: File? = null
    private var photo: File? = null
    /** 顺时针转了多少度（0/90/180/270），框的坐标按转过之后的图算 */
    private var rotate = 0
    private var sent = false

    private val ink = Color.parseColor("#4A3526")
    private fun px(v: Int) = (v * resources.displayMetrics.density).toInt()

    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok -> shot(ok) }
    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else { toast("没有相机权限，拍不了照片"); finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        build()
        // 相机回来时页面可能已被系统重建：原片、上传件、转角和框都从 state 里接着用
        val s = savedInstanceState
        raw = s?.getString("raw")?.let(::File)
        photo = s?.getString("photo")?.let(::File)
        rotate = s?.getInt("rotate") ?: 0
        val p = photo
        when {
            p != null && p.exists() -> show(p, s?.getFloatArray("rel"))
            raw != null -> {}                       // 还在等相机的结果
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED -> launchCamera()
            else -> askCamera.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("raw", raw?.path)
        out.putString("photo", photo?.path)
        out.putInt("rotate", rotate)
        out.putFloatArray("rel", editor.relBoxes())
    }

    override fun onDestroy() {
        // 没发送就关掉（取消、返回、没拍成）：工作文件一并删掉，队列里什么都不留
        if (isFinishing && !sent) { raw?.delete(); photo?.delete() }
        super.onDestroy()
    }

    private fun build() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#1E1712"))
        }
        // 顶栏：取消 + 标题
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(px(16), px(10), px(16), px(6))
            addView(tv(18f, Color.WHITE, true).apply {
                text = "‹ 取消"; setPadding(0, px(6), px(14), px(6)); setOnClickListener { finish() }
            })
            addView(tv(19f, Color.WHITE, true).apply { text = "📝 框出错题" })
        })
        hint = tv(14f, Color.parseColor("#E8DCCF")).apply { setPadding(px(16), 0, px(16), px(4)) }
        root.addView(hint)
        editor = BoxEditorView(this).apply {
            maxBoxes = Snaps.MAX_BOXES
            onChange = { count, _ -> counted(count) }
            onLimit = { toast("最多框 ${Snaps.MAX_BOXES} 道题，先发这些吧") }
        }
        root.addView(editor, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // 底栏：旋转 + 发送
        root.addView(LinearLayout(this).apply {
            setPadding(px(16), px(8), px(16), px(14))
            addView(MaterialButton(this@SnapActivity).apply {
                text = "↻ 旋转"; setOnClickListener { turn() }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            btnSend = MaterialButton(this@SnapActivity).apply {
                setOnClickListener { send() }
            }
            addView(btnSend, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = px(12) })
        })
        setContentView(root)
        counted(0)
    }

    private fun tv(size: Float, color: Int = ink, bold: Boolean = false) = TextView(this).apply {
        textSize = size; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun counted(count: Int) {
        hint.text = if (count == 0) "在错题上拖一个框，最多框 ${Snaps.MAX_BOXES} 道；拍歪了可以先旋转"
                    else "框好了 $count 道题，框里拖动能挪，拖四角能改大小"
        btnSend.text = if (count == 0) "发送" else "发送（$count 道）"
        btnSend.isEnabled = count > 0
    }

    private fun launchCamera() {
        val f = File(Snaps.workDir(this), "cam${System.currentTimeMillis()}.jpg")
        raw = f
        runCatching {
            // 与清单里 FileProvider 的 authority 一致，否则 getUriForFile 会抛
            takePhoto.launch(FileProvider.getUriForFile(this, "$packageName.files", f))
        }.onFailure { toast("打不开相机"); finish() }
    }

    /** 相机回来：没拍成就关掉；拍成了在后台规范成上传件，再显示出来 */
    private fun shot(ok: Boolean) {
        val src = raw
        if (!ok || src == null) { finish(); return }
        val out = File(Snaps.workDir(this), "up${System.currentTimeMillis()}.jpg")
        Thread {
            val good = runCatching { Snaps.normalize(src, out) }.getOrDefault(false)
            src.delete()
            runOnUiThread {
                if (isFinishing || isDestroyed) { out.delete(); return@runOnUiThread }
                if (!good) { out.delete(); toast("照片没拍好，再拍一次吧"); finish(); return@runOnUiThread }
                photo = out; rotate = 0
                show(out, null)
            }
        }.start()
    }

    /** 上传件按已转的角度显示；rel 是重建前的框（相对转过之后的图） */
    private fun show(f: File, rel: FloatArray?) {
        var bmp: Bitmap = BitmapFactory.decodeFile(f.path) ?: run { toast("照片打不开了"); finish(); return }
        if (rotate != 0) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
            Matrix().apply { postRotate(rotate.toFloat()) }, true)
        editor.setPhoto(bmp, rel)
    }

    private fun turn() {
        if (editor.bitmap == null) return
        editor.rotateClockwise()
        rotate = (rotate + 90) % 360
    }

    private fun send() {
        val p = photo ?: return
        if (editor.boxes.isEmpty()) return
        Snaps.add(this, p, rotate, editor.boxes1000(), intent.getIntExtra("subject", 0))
        sent = true
        toast("已经交给上传队列，传好后会出现在错题本里")
        finish()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
