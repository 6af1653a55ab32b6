/*
 * Shows a bitmap scaled to fit inside a margin and lets the user draw, move, resize and delete
 * numbered rectangles over it, with pinch and double-tap zoom. Boxes live in bitmap pixels, and
 * the shared transform (fit, zoom, panX, panY) maps them to screen for drawing and hit tests,
 * while imgX/imgY map touches back. Each finger sequence runs through start on down, which picks a
 * Mode, then drag on each move and finish on up. cancelSingle reverts the edit when a second
 * finger lands or the sequence is cancelled. Touches do nothing until setPhoto supplies a bitmap,
 * and relBoxes and boxes1000 export the result.
 */
package cn.weltevo.kidlock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * 框题编辑器：在照片上把错题框出来。
 *
 * 交互：
 * - 空白处按住拖动 → 新建框（拖完自动选中）；
 * - 框内拖动 → 移动；选中态拖四角 → 缩放；
 * - 双指捏合/平移 → 缩放图片；双击 → 缩放 1/放大；
 * - 框左上有序号角标；选中框上方（放不下时在下方）有删除按钮。
 *
 * 坐标：boxes 保存在当前显示图片的像素坐标系。
 */
class BoxEditorView(ctx: Context) : View(ctx) {

    /** 当前显示的图片，框坐标按它的真实像素算 */
    var bitmap: Bitmap? = null
        /**
         * Only setPhoto and rotateClockwise assign this, and both recycle the bitmap they replace,
         * so a bitmap handed in earlier must not be reused by the caller.
         */
        private set
    /** 框列表，图片像素单位 */
    val boxes = ArrayList<RectF>()
    /**
     * Index into boxes or -1; it is reset to -1 whenever a box is removed, because removal shifts
     * the later indices.
     */
    var selected = -1; private set
    /** 框数变化 / 选中变化时回调 */
    var onChange: ((count: Int, selected: Int) -> Unit)? = null
    /** 框数达到上限时的提示回调 */
    var onLimit: (() -> Unit)? = null
    /**
     * Checked only when a drag starts a new box; boxes loaded through setPhoto are not capped.
     */
    var maxBoxes = Snaps.MAX_BOXES
    /** 空白态大字引导文案，赋空串可整行隐藏 */
    var emptyHint = "用手指在错题上拖一个框，可以框好几道"

    // ---------- 视图变换 ----------
    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density
    private val margin get() = dp(18f)
    /**
     * Set by resetView so the whole bitmap fits inside the view minus margin on every side.
     */
    private var fit = 1f          // 图片→屏幕 基础缩放
    private var zoom = 1f         // 用户缩放倍数
    /**
     * Example: fit 0.5, zoom 2 and panX 100 put pixel x 300 at screen x 100 + 300 * 1 = 400.
     */
    private var panX = 0f         // 屏幕坐标 = 原点 + 图片坐标 * (fit*zoom)
    private var panY = 0f
    private val scale get() = fit * zoom

    // ---------- 画笔 ----------
    private val accent = Color.parseColor("#FF8A3D")
    private val imgPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val dimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = accent; strokeWidth = dp(2.5f)
    }
    private val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = accent; strokeWidth = dp(4f)
    }
    private val fillAccent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val fillWhite = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val dotStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = accent; strokeWidth = dp(3f)
    }
    private val delStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.parseColor("#E5484D")
        strokeWidth = dp(3f); strokeCap = Paint.Cap.ROUND
    }
    private val numText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = dp(14f); isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    private val hintBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(200, 0, 0, 0) }
    private val hintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = dp(16f); textAlign = Paint.Align.CENTER
    }

    // ---------- 手势状态 ----------
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop.toFloat()
    /**
     * start, a second finger or a double tap sets the mode; drag and finish read it, and
     * ACTION_MOVE goes to pinch instead of drag only in ZOOM.
     */
    private enum class Mode { NONE, CREATE, MOVE, RESIZE, DELETE, ZOOM }
    private var mode = Mode.NONE
    private var downX = 0f; private var downY = 0f
    /** 本次手势正在编辑的框下标，-1 表示没有 */
    private var target = -1
    /**
     * Index in corners() order: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
     */
    private var corner = -1
    /**
     * Copy of the box at touch-down; MOVE and RESIZE rebuild from it using the total finger offset
     * rather than summing deltas, and cancelSingle restores it.
     */
    private var orig: RectF? = null
    /**
     * -1 means there is no baseline yet, so the next pinch move only records span and midpoint
     * instead of jumping.
     */
    private var lastSpan = -1f
    private var lastMidX = 0f; private var lastMidY = 0f

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // 只在空白处（尚未拖出新框）或拖框时响应双击缩放
            if ((mode == Mode.CREATE && target < 0) || mode == Mode.MOVE) {
                cancelSingle()
                // The 1.05 threshold tolerates float drift after pinching; a zoomed view returns
                // to the fitted one, otherwise it zooms 2.5x around the tap, capped at 6 by
                // zoomBy.
                if (zoom > 1.05f) { zoom = 1f; resetView() }
                else zoomBy(2.5f, e.x, e.y)
                // ZOOM sends the following moves to pinch, which ignores a single pointer, and
                // makes finish do nothing on up.
                mode = Mode.ZOOM; lastSpan = -1f   // 本次指序列别的 UP 别当新框创建
                invalidate()
                return true
            }
            return false
        }
    })

    fun setPhoto(bmp: Bitmap, rel: FloatArray? = null) {
        // Not recycled when the same bitmap is passed again, since it is about to be displayed.
        if (bitmap != null && bitmap !== bmp) bitmap!!.recycle()
        bitmap = bmp
        boxes.clear()
        // rel holds four fractions per box (left, top, right, bottom), the layout relBoxes
        // produces; leftover floats beyond a multiple of four are ignored.
        rel?.let {
            val n = it.size / 4
            for (i in 0 until n)
                boxes.add(RectF(it[i * 4] * bmp.width, it[i * 4 + 1] * bmp.height,
                                it[i * 4 + 2] * bmp.width, it[i * 4 + 3] * bmp.height))
        }
        selected = -1
        resetView()
        invalidate()
        changed()
    }

    /** 顺时针旋转 90°，boxes 同步映射（图片宽 w 高 h，框 (l,t,r,b) 映射到新图为
     *  (h-b, l, h-t, r)），坐标始终对齐到正在显示的图片 */
    fun rotateClockwise() {
        val bmp = bitmap ?: return
        val w = bmp.width; val h = bmp.height
        // The rotated bitmap has width and height swapped. Example: on a 400x300 image, box
        // (10,20,50,60) becomes (300-60, 10, 300-20, 50) = (240,10,280,50).
        val m = Matrix().apply { postRotate(90f) }
        val nb = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true)
        for (i in boxes.indices) {
            val b = boxes[i]
            boxes[i] = RectF(h - b.bottom, b.left, h - b.top, b.right)
        }
        // createBitmap can return the source itself, so the old bitmap is recycled only when a new
        // object came back.
        if (nb !== bmp) bmp.recycle()
        bitmap = nb
        resetView(); invalidate(); changed()
    }

    /** 归一化相对坐标 x,y,x,y */
    fun relBoxes(): FloatArray {
        val bmp = bitmap ?: return FloatArray(0)
        val out = ArrayList<Float>()
        for (b in boxes) out.addAll(listOf(b.left / bmp.width, b.top / bmp.height,
                                           b.right / bmp.width, b.bottom / bmp.height))
        return out.toFloatArray()
    }

    /** 0-1000 千分比 [x1,y1,x2,y2] */
    fun boxes1000(): List<IntArray> {
        // Left and top are truncated while right and bottom get +0.999 before truncation, so the
        // integer box never falls inside the float box; a right edge at 0.1234 of the width gives
        // 124.399, which truncates to 124.
        val bmp = bitmap ?: return emptyList()
        return boxes.map { b ->
            intArrayOf(
                (b.left / bmp.width * 1000f).toInt().coerceIn(0, 1000),
                (b.top / bmp.height * 1000f).toInt().coerceIn(0, 1000),
                (b.right / bmp.width * 1000f + 0.999f).toInt().coerceIn(0, 1000),
                (b.bottom / bmp.height * 1000f + 0.999f).toInt().coerceIn(0, 1000))
        }
    }

    private fun changed() { onChange?.invoke(boxes.size, selected) }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        resetView()
    }

    private fun resetView() {
        val bmp = bitmap ?: return
        // Before layout the size is 0; onSizeChanged calls this again once the view is measured.
        if (width == 0 || height == 0) return
        // Example: a 1080x1920 view at density 3 has margin 54, and a 2000x3000 bitmap gives
        // min(972/2000, 1812/3000) = 0.486.
        fit = minOf((width - 2 * margin) / bmp.width, (height - 2 * margin) / bmp.height)
        zoom = 1f
        panX = (width - bmp.width * fit) / 2f
        panY = (height - bmp.height * fit) / 2f
    }

    private fun clampView() {
        val bmp = bitmap ?: return
        val dw = bmp.width * scale; val dh = bmp.height * scale
        // An axis smaller than the margined area is centred; otherwise the image edge may come
        // inward by at most margin from the view edge.
        panX = if (dw <= width - 2 * margin) (width - dw) / 2f
               else panX.coerceIn(width - margin - dw, margin)
        panY = if (dh <= height - 2 * margin) (height - dh) / 2f
               else panY.coerceIn(height - margin - dh, margin)
    }

    private fun zoomBy(k: Float, fx: Float, fy: Float) {
        // f is the factor actually applied after the 1..6 clamp, and the pan is shifted so the
        // focus point stays put. Example: zoom 1, k 2.5, panX 100, fx 400 gives panX = 400 - 300 *
        // 2.5 = -350 before clampView.
        val nz = (zoom * k).coerceIn(1f, 6f)
        val f = nz / zoom
        panX = fx - (fx - panX) * f; panY = fy - (fy - panY) * f; zoom = nz
        clampView()
    }

    /** 图片像素 → 屏幕坐标 */
    internal fun screenOf(px: Float, py: Float) = PointF(panX + px * scale, panY + py * scale)
    internal val zoomLevel get() = zoom
    /**
     * Clamping to the bitmap keeps a dragged edge pinned at the image border when the finger
     * leaves the image.
     */
    private fun imgX(sx: Float) = ((sx - panX) / scale).coerceIn(0f, bitmap!!.width.toFloat())
    private fun imgY(sy: Float) = ((sy - panY) / scale).coerceIn(0f, bitmap!!.height.toFloat())
    private fun screen(r: RectF) = RectF(panX + r.left * scale, panY + r.top * scale,
                                         panX + r.right * scale, panY + r.bottom * scale)

    private fun delCenter(s: RectF): Pair<Float, Float> {
        val x = s.centerX()
        // The button sits 22dp above the box when 44dp of screen fits above it, otherwise 22dp
        // below the bottom edge.
        val y = if (s.top - dp(44f) >= 0f) s.top - dp(22f) else s.bottom + dp(22f)
        return x to y
    }

    /**
     * The order is cyclic, so (i + 2) % 4 is always the opposite corner.
     */
    private fun corners(s: RectF): List<Pair<Float, Float>> =
        listOf(s.left to s.top, s.right to s.top, s.right to s.bottom, s.left to s.bottom)

    // ---------- 触摸 ----------
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false lets touches pass to other views while no photo is loaded.
        if (bitmap == null) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); start(e.x, e.y) }
            MotionEvent.ACTION_MOVE -> if (mode == Mode.ZOOM) pinch(e) else drag(e.x, e.y)
            MotionEvent.ACTION_UP -> { finish(e.x, e.y); mode = Mode.NONE }
            MotionEvent.ACTION_CANCEL -> { cancelSingle(); mode = Mode.NONE }
            // A second finger reverts any single-finger edit and switches to pinch; clearing
            // lastSpan makes the first pinch move set a baseline only.
            MotionEvent.ACTION_POINTER_DOWN -> { cancelSingle(); mode = Mode.ZOOM; lastSpan = -1f }
            // Dropping the baseline when a finger lifts stops a jump when the centroid and span
            // are recomputed over fewer pointers.
            MotionEvent.ACTION_POINTER_UP -> if (mode == Mode.ZOOM) lastSpan = -1f
        }
        // The detector is fed after this view's handling so that onDoubleTap sees the mode that
        // start just set.
        gestures.onTouchEvent(e)
        return true
    }

    private fun pinch(e: MotionEvent) {
        if (e.pointerCount < 2) return
        val ignore = if (e.actionMasked == MotionEvent.ACTION_POINTER_UP) e.actionIndex else -1
        var sx = 0f; var sy = 0f; var n = 0
        for (i in 0 until e.pointerCount) if (i != ignore) { sx += e.getX(i); sy += e.getY(i); n++ }
        // Centroid of the pointers; span is their mean distance from it. Pan follows centroid
        // motion and zoom uses the span ratio, so a span going from 100 to 150 zooms by 1.5.
        val mx = sx / n; val my = sy / n
        var span = 0f
        for (i in 0 until e.pointerCount) if (i != ignore)
            span += Math.hypot(
                (e.getX(i) - mx).toDouble(),
                (e.getY(i) - my).toDouble()
            ).toFloat()
        span /= n
        if (lastSpan > 0f) {
            panX += mx - lastMidX; panY += my - lastMidY
            // With a zero span only the pan is applied and clamped.
            if (span > 0f) zoomBy(span / lastSpan, mx, my) else clampView()
            invalidate()
        }
        lastSpan = span; lastMidX = mx; lastMidY = my
    }

    private fun start(x: Float, y: Float) {
        downX = x; downY = y; target = -1; corner = -1; orig = null
        // 1. 拖动句柄：选中框的四角缩放 / 删除按钮
        // The selected box's delete button and corners are tested before box bodies because they
        // extend outside the box.
        if (selected in boxes.indices) {
            val ss = screen(boxes[selected])
            val dc = delCenter(ss)
            // Hit radii are larger than what is drawn: 24dp against the 17dp delete circle, and
            // 28dp against the 9dp corner dots.
            if (Math.hypot((x - dc.first).toDouble(), (y - dc.second).toDouble()) <= dp(24f)) {
                mode = Mode.DELETE; target = selected; return
            }
            corners(ss).forEachIndexed { i, c ->
                if (Math.hypot((x - c.first).toDouble(), (y - c.second).toDouble()) <= dp(28f)) {
                    mode = Mode.RESIZE; target = selected; corner = i
                    orig = RectF(boxes[selected]); return
                }
            }
        }
        // 2. 点到既有框
        for (i in boxes.indices.reversed()) {
            if (screen(boxes[i]).contains(x, y)) {
                mode = Mode.MOVE; target = i; orig = RectF(boxes[i])
                // Selected already on down, so the handles appear before the finger moves.
                if (selected != i) { selected = i; invalidate(); changed() }
                return
            }
        }
        // 3. 空白处：新建框
        mode = Mode.CREATE
    }

    private fun drag(x: Float, y: Float) {
        val bmp = bitmap ?: return
        when (mode) {
            Mode.CREATE -> {
                if (target < 0) {
                    // No box is made until the finger passes the touch slop, so a plain tap on
                    // blank never creates one.
                    if (Math.hypot((x - downX).toDouble(), (y - downY).toDouble()) < slop) return
                    // Setting NONE makes the rest of the sequence ignored, so onLimit fires once
                    // per drag.
                    if (boxes.size >= maxBoxes) { mode = Mode.NONE; onLimit?.invoke(); return }
                    // The empty RectF is replaced just below; the new box is selected immediately.
                    boxes.add(RectF()); target = boxes.size - 1; selected = target
                }
                // Rebuilt from the down point on each move, with min/max, so dragging in any
                // direction gives left <= right and top <= bottom.
                boxes[target] = RectF(
                    minOf(imgX(downX), imgX(x)), minOf(imgY(downY), imgY(y)),
                    maxOf(imgX(downX), imgX(x)), maxOf(imgY(downY), imgY(y)))
            }
            Mode.MOVE -> {
                val o = orig ?: return
                val r = RectF(o)
                // The screen offset is divided by scale to get image pixels; the checks after it
                // push the box back inside the bitmap without changing its size.
                r.offset((x - downX) / scale, (y - downY) / scale)
                if (r.left < 0) r.offset(-r.left, 0f)
                if (r.top < 0) r.offset(0f, -r.top)
                if (r.right > bmp.width) r.offset(bmp.width - r.right, 0f)
                if (r.bottom > bmp.height) r.offset(0f, bmp.height - r.bottom)
                boxes[target] = r
            }
            Mode.RESIZE -> {
                val o = orig ?: return
                val anchor = corners(o)[(corner + 2) % 4]   // 对角固定
                // Minimums are given in image pixels for the current scale, so on screen they are
                // always 40x32 dp.
                val minW = dp(40f) / scale; val minH = dp(32f) / scale
                var ax = anchor.first; var ay = anchor.second
                val cx = imgX(x); val cy = imgY(y)
                var l = minOf(ax, cx); var r2 = maxOf(ax, cx)
                var t = minOf(ay, cy); var b = maxOf(ay, cy)
                // A box below the minimum grows away from the fixed corner on the finger's side;
                // with ax 100, cx 105 and minW 20, r2 becomes 120.
                if (r2 - l < minW) { if (cx < ax) l = ax - minW else r2 = ax + minW }
                if (b - t < minH) { if (cy < ay) t = ay - minH else b = ay + minH }
                val r = RectF(l, t, r2, b)
                if (r.left < 0) r.offset(-r.left, 0f)
                if (r.top < 0) r.offset(0f, -r.top)
                if (r.right > bmp.width) r.offset(bmp.width - r.right, 0f)
                if (r.bottom > bmp.height) r.offset(0f, bmp.height - r.bottom)
                boxes[target] = r
            }
            Mode.DELETE -> {
                // Sliding more than twice the slop abandons the delete; finish then takes its
                // empty branch.
                if (Math.hypot((x - downX).toDouble(), (y - downY).toDouble()) > slop * 2) mode = Mode.NONE
            }
            else -> return
        }
        invalidate()
    }

    private fun finish(x: Float, y: Float) {
        when (mode) {
            Mode.CREATE -> {
                if (target >= 0) {
                    val s = screen(boxes[target])
                    // A new box smaller than 36x28 dp on screen is treated as a stray touch and
                    // dropped.
                    if (s.width() < dp(36f) || s.height() < dp(28f)) {   // 误触太小 → 丢弃
                        boxes.removeAt(target); selected = -1
                    }
                    changed()
                } else if (selected >= 0) { selected = -1; changed() }   // 点空白取消选中
            }
            Mode.MOVE, Mode.RESIZE -> changed()
            Mode.DELETE -> {
                // Checked again on up, since the finger may travel past the limit without a move
                // event in between.
                if (Math.hypot((x - downX).toDouble(), (y - downY).toDouble()) > slop * 2) {
                    target = -1; orig = null; invalidate(); return
                }
                if (target in boxes.indices) { boxes.removeAt(target); selected = -1; changed() }
            }
            else -> {}
        }
        target = -1; orig = null
        invalidate()
    }

    /** 中断单指编辑：丢弃本次 CREATE，撤销 MOVE/RESIZE */
    private fun cancelSingle() {
        when (mode) {
            // Removes the in-progress box only if the drag had already added one.
            Mode.CREATE -> { if (target in 0 until boxes.size) { boxes.removeAt(target); selected = -1; changed() } }
            Mode.MOVE, Mode.RESIZE -> { orig?.let { o -> if (target in 0 until boxes.size) boxes[target] = o } }
            else -> {}
        }
        target = -1; orig = null; mode = Mode.NONE
    }

    override fun onDraw(c: Canvas) {
        val bmp = bitmap ?: return
        val dst = RectF(panX, panY, panX + bmp.width * scale, panY + bmp.height * scale)
        c.drawBitmap(bmp, null, dst, imgPaint)
        // 暗罩（框内挖空）
        if (boxes.isNotEmpty()) {
            c.save()
            // Each box is clipped out so the dim layer leaves the boxes bright; restore removes
            // the clip before the outlines are drawn.
            for (b in boxes) c.clipOutRect(screen(b))
            c.drawRect(dst, dimPaint)
            c.restore()
        }
        val bw = dp(28f); val bh = dp(24f)
        boxes.forEachIndexed { i, b ->
            val s = screen(b)
            // Badges show list position plus one, so deleting a box renumbers every box after it.
            c.drawRect(s, if (i == selected) selPaint else boxPaint)
            // 序号角标（顶边贴框上沿，放不下就贴内侧）
            val badge = if (s.top - bh >= 0f)
                RectF(s.left, s.top - bh, s.left + bw, s.top)
            else RectF(s.left, s.top, s.left + bw, s.top + bh)
            c.drawRoundRect(badge, dp(6f), dp(6f), fillAccent)
            c.drawText((i + 1).toString(), badge.centerX(),
                badge.centerY() - (numText.ascent() + numText.descent()) / 2, numText)
        }
        // 选中态句柄 + 删除按钮
        if (selected in boxes.indices) {
            val s = screen(boxes[selected])
            for (p in corners(s)) {
                c.drawCircle(p.first, p.second, dp(9f), fillWhite)
                c.drawCircle(p.first, p.second, dp(9f), dotStroke)
            }
            val dc = delCenter(s)
            c.drawCircle(dc.first, dc.second, dp(17f), fillWhite)
            c.drawCircle(dc.first, dc.second, dp(17f), delStroke)
            val k = dp(6f)
            c.drawLine(dc.first - k, dc.second - k, dc.first + k, dc.second + k, delStroke)
            c.drawLine(dc.first - k, dc.second + k, dc.first + k, dc.second - k, delStroke)
        }
        // 空态引导（emptyHint 外层可切换）
        if (boxes.isEmpty() && emptyHint.isNotEmpty()) {
            // A pill centred 46dp above the bottom, as wide as the text plus 36dp, with the text
            // centred in it.
            val cy = height - dp(46f)
            val w = hintText.measureText(emptyHint) + dp(36f)
            c.drawRoundRect(RectF(width / 2f - w / 2, cy - dp(22f), width / 2f + w / 2, cy + dp(22f)),
                dp(22f), dp(22f), hintBg)
            c.drawText(emptyHint, width / 2f,
                cy - (hintText.ascent() + hintText.descent()) / 2, hintText)
        }
    }
}
