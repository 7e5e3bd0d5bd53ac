/*
 * Builds a Swing window with a broadcast screen and a listen screen, switched through a card
 * layout from a side navigation rail. Button listeners start or stop a Host or a Participant, or
 * run a Discovery scan that fills the sessions list and the list model together on the event
 * thread. A 28 ms Swing timer polls the host and participant fields for activity and level and
 * feeds the ring and waveform animations, so these follow whatever those fields hold. At startup a
 * daemon thread checks for updates and, when one exists, shows a rail link that downloads or opens
 * it.
 */
package com.norvirio.desktop.ui

import com.formdev.flatlaf.FlatLightLaf
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.norvirio.desktop.audio.probeInputs
import com.norvirio.desktop.core.Crypto
import com.norvirio.desktop.net.Build
import com.norvirio.desktop.net.Discovery
import com.norvirio.desktop.net.Host
import com.norvirio.desktop.net.Participant
import com.norvirio.desktop.net.Session
import com.norvirio.desktop.net.Updater
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.UIManager
import javax.swing.border.EmptyBorder
import kotlin.system.exitProcess

/**
 * Shared palette, internal so Card and the other UI classes in this package can use it.
 */
internal val BG = Color(0xF2F2F7)
internal val SURFACE = Color(0xFFFFFF)
internal val DIVIDER = Color(0xE5E5EA)
internal val INK = Color(0x1C1C1E)
internal val MUTED = Color(0x6C6C70)
internal val BLUE = Color(0x007AFF)
internal val GREEN = Color(0x34C759)
internal val RED = Color(0xFF3B30)

/**
 * FlatLaf style strings set as the FlatLaf.style client property; the broadcast and join buttons
 * change colour between their start and stop states by swapping this property.
 */
private const val PRIMARY_BLUE =
    "arc:18; focusWidth:0; innerFocusWidth:0; borderWidth:0; " +
        "background:#007aff; foreground:#ffffff; " +
        "hoverBackground:#1a86ff; pressedBackground:#0068d6"
private const val PRIMARY_GREEN =
    "arc:18; focusWidth:0; innerFocusWidth:0; borderWidth:0; " +
        "background:#34c759; foreground:#ffffff; " +
        "hoverBackground:#46cf68; pressedBackground:#2ba84c"
private const val PRIMARY_RED =
    "arc:18; focusWidth:0; innerFocusWidth:0; borderWidth:0; " +
        "background:#ff3b30; foreground:#ffffff; " +
        "hoverBackground:#ff5148; pressedBackground:#e02a20"
/**
 * Outlined white style, used with blue text because its background is white.
 */
private const val SECONDARY =
    "arc:18; focusWidth:0; borderWidth:1; borderColor:#e5e5ea; " +
        "background:#ffffff; foreground:#007aff; hoverBackground:#f6f6fa"

/**
 * Casts to Graphics2D and enables shape and text antialiasing on that same object, so the hints
 * stay in force for the rest of the paint call.
 */
internal fun Graphics.aa(): Graphics2D = (this as Graphics2D).apply {
    setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
}

/**
 * The brand mark, painted resolution-independently: solid rounded square,
 * concentric rings and a centre dot.
 */
internal fun paintMark(g2: Graphics2D, size: Float) {
    g2.color = BLUE
    // Every size here is a fraction of size, so the mark scales cleanly; at 30 px the corner arc
    // is 6.6 px.
    g2.fill(RoundRectangle2D.Float(0f, 0f, size, size, size * 0.22f, size * 0.22f))
    g2.color = Color.WHITE
    // At 64 px the stroke is about 2.4 px and the rings have radii of about 18.9 and 11.8 px.
    g2.stroke = BasicStroke(size * 0.037f)
    val c = size / 2f
    for (r in listOf(0.296f, 0.185f)) {
        // An ellipse is placed by its top-left corner, so the centre minus the radius keeps both
        // rings concentric on the square's centre.
        g2.draw(Ellipse2D.Float(c - size * r, c - size * r, size * r * 2, size * r * 2))
    }
    val dot = size * 0.074f
    g2.fill(Ellipse2D.Float(c - dot, c - dot, dot * 2, dot * 2))
}

/**
 * Uses an ARGB image so the corners outside the rounded square stay transparent; the window icon
 * uses it at 64 px.
 */
internal fun markImage(px: Int): BufferedImage {
    val img = BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB)
    val g2 = img.createGraphics()
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    paintMark(g2, px.toFloat())
    g2.dispose()
    return img
}

/** Broadcast mark: paired arcs at two radii around a centre dot. */
internal fun paintBroadcast(g2: Graphics2D, cx: Float, cy: Float, s: Float, color: Color) {
    g2.color = color
    g2.stroke = BasicStroke(s * 0.09f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    // Two radii of 0.30 and 0.50 of s; at s = 200 that gives radii of 60 and 100 and a stroke of
    // 18.
    for (r in listOf(0.30f, 0.50f)) {
        val d = s * r * 2
        // Arc angles run counter-clockwise from three o'clock, so the 35 to 145 degree sweep sits
        // above the centre and the 215 to 325 degree sweep mirrors it below.
        g2.draw(Arc2D.Float(cx - s * r, cy - s * r, d, d, 35f, 110f, Arc2D.OPEN))
        g2.draw(Arc2D.Float(cx - s * r, cy - s * r, d, d, 215f, 110f, Arc2D.OPEN))
    }
    val dot = s * 0.13f
    g2.fill(Ellipse2D.Float(cx - dot, cy - dot, dot * 2, dot * 2))
}

/** Headphones icon: a stroked band arc over two filled cups. */
internal fun paintHeadphones(g2: Graphics2D, cx: Float, cy: Float, s: Float, color: Color) {
    g2.color = color
    g2.stroke = BasicStroke(s * 0.10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    val r = s * 0.42f
    // The band runs from 20 to 160 degrees, across the top, and its bounding box starts 0.9 r
    // above cy, so the circle is centred 0.1 r below cy.
    g2.draw(Arc2D.Float(cx - r, cy - r * 0.9f, r * 2, r * 2, 20f, 140f, Arc2D.OPEN))
    val cupW = s * 0.20f
    val cupH = s * 0.42f
    // Each cup extends 40% of its width outward past its end of the band, at cx - r on the left
    // and cx + r on the right; a corner arc equal to the width rounds the ends fully.
    g2.fill(RoundRectangle2D.Float(cx - r - cupW * 0.4f, cy - cupH * 0.15f, cupW, cupH, cupW, cupW))
    g2.fill(RoundRectangle2D.Float(cx + r - cupW * 0.6f, cy - cupH * 0.15f, cupW, cupH, cupW, cupW))
}

/** Renders [payload] as a dark-on-white QR image of [px] by [px] pixels. */
internal fun makeQr(payload: String, px: Int): BufferedImage {
    // The margin is counted in QR modules, and level M is the error-correction setting.
    val hints = hashMapOf(
        EncodeHintType.MARGIN to 2,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    )
    // Callers wrap this in runCatching, so an encoding failure leaves the QR label without an
    // icon.
    val m = QRCodeWriter()
        .encode(payload, BarcodeFormat.QR_CODE, px, px, hints)
    val img = BufferedImage(px, px, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until px) for (x in 0 until px) {
        // Set bits become dark pixels and clear bits white, giving dark-on-white output.
        img.setRGB(x, y, if (m.get(x, y)) 0x1C1C1E else 0xFFFFFF)
    }
    return img
}

/** Installs the light theme and colours, then opens a main window on the EDT. */
fun launchUi() {
    // The theme is installed before the colour overrides and before any component exists, so the
    // window is built with it.
    FlatLightLaf.setup()
    UIManager.put("Panel.background", BG)
    UIManager.put("List.background", SURFACE)
    // The selection background matches the list background, so these defaults do not mark a
    // selected row with a colour change.
    UIManager.put("List.selectionBackground", SURFACE)
    UIManager.put("List.selectionForeground", INK)
    UIManager.put("ScrollPane.background", BG)
    UIManager.put("Viewport.background", BG)
    UIManager.put("TextField.background", SURFACE)
    UIManager.put("ComboBox.background", SURFACE)
    // The window is created on the event dispatch thread, as Swing requires for building
    // components.
    SwingUtilities.invokeLater { AppWindow().isVisible = true }
}

/** Main NorviRio desktop window: broadcast and listen screens with an animated ring and live waveform. */
class AppWindow : JFrame("NorviRio") {

    /**
     * Non-null only while a broadcast runs; the broadcast button and the animation timer both use
     * it to tell the current state.
     */
    private var host: Host? = null
    /**
     * Non-null only while listening; the join button toggles on this field.
     */
    private var participant: Participant? = null
    /**
     * Kept so that the next scan can stop the previous one.
     */
    private var discovery: Discovery? = null
    /**
     * Holds the same elements in the same order as listModel, so wireJoin uses a list selection
     * index directly on it.
     */
    private val sessions = CopyOnWriteArrayList<Session>()
    private val base = (UIManager.getFont("Label.font") ?: Font("SansSerif", Font.PLAIN, 13))
    /**
     * Probed once; the combo box puts these after a default entry at index 0, so box index i maps
     * to sources[i - 1].
     */
    private val sources = probeInputs()
    private val listModel = DefaultListModel<Session>()
    private val sessionList = SessionJList(listModel).apply {
        background = SURFACE; fixedCellHeight = 60; cellRenderer = SessionRenderer(); isOpaque = true
    }
    private val bStatus = StatusPill(); private val lStatus = StatusPill()
    private val bRing = RingHero(200, ::paintBroadcast).apply { color = GREEN }
    private val lRing = RingHero(200, ::paintHeadphones).apply { color = BLUE }
    private val bWave = Waveform(GREEN); private val lWave = Waveform(BLUE)
    private val nameField = JTextField("Desktop").apply {
        background = SURFACE; foreground = INK; caretColor = INK; font = base.deriveFont(14f)
        maximumSize = Dimension(Int.MAX_VALUE, 40); alignmentX = LEFT_ALIGNMENT
        putClientProperty("FlatLaf.style", "arc:12; borderColor:#e5e5ea; background:#ffffff")
    }
    private val sourceBox = JComboBox(arrayOf("Default input", *sources.map { it.label }.toTypedArray())).apply {
        background = SURFACE; foreground = INK; font = base.deriveFont(14f); maximumSize = Dimension(Int.MAX_VALUE, 40); alignmentX = LEFT_ALIGNMENT
        putClientProperty("FlatLaf.style", "arc:12; borderColor:#e5e5ea; background:#ffffff")
    }
    private val broadcastBtn = pill("Start broadcast", PRIMARY_GREEN)
    private val findBtn = pill("Find broadcasts nearby", PRIMARY_BLUE)
    private val joinBtn = pill("Join selected", SECONDARY, true)
    /**
     * Filled when a broadcast starts, in the spaced form produced by spaced.
     */
    private val codeValue = label("", INK, 32f, true)
    private val pinValue = label("", INK, 32f, true)
    private val qrLabel = JLabel().apply { alignmentX = LEFT_ALIGNMENT }
    /**
     * Rewritten by the timer from host.listenerCount while a host exists; after a stop it keeps
     * the last value shown.
     */
    private val listenersValue = label("0", MUTED, 15f)
    /**
     * Hidden until a broadcast starts; it then swaps visibility with sessionCard.
     */
    private val liveCard = Card()

    /**
     * Assigned in broadcastScreen, which runs from init after the field initialisers, so it is
     * nullable.
     */
    private var sessionCard: Card? = null
    /**
     * Null until the update check finds a release; runUpdate opens it when it falls back to the
     * browser.
     */
    @Volatile private var updateUrl: String? = null
    /**
     * Hidden until an update is found; the rail is its parent and is revalidated when it appears.
     */
    private val updateItem = JLabel("").apply {
        foreground = BLUE; font = base.deriveFont(Font.BOLD, 12f); isVisible = false
        cursor = Cursor(Cursor.HAND_CURSOR); border = EmptyBorder(0, 20, 0, 0); alignmentX = LEFT_ALIGNMENT
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { runUpdate() }
        })
    }

    private val cards = CardLayout()
    /**
     * The card names "broadcast" and "listen" must match the ids passed to show and given to each
     * NavItem.
     */
    private val screens = JPanel(cards).apply { isOpaque = false }
    private var navItems: List<NavItem> = emptyList()
    private var navRailPanel: JComponent? = null
    /**
     * These flags make the timer animate as if active without a real host or participant, at fixed
     * levels of 0.6 and 0.5.
     */
    @Volatile private var demoBroadcast = false
    @Volatile private var demoListen = false
    private var listenLiveCard: JComponent? = null

    init {
        defaultCloseOperation = EXIT_ON_CLOSE
        iconImage = markImage(64)
        contentPane.background = BG

        // navRail must run before any call to show, because it fills navItems.
        contentPane.add(navRail(), BorderLayout.WEST)
        screens.add(broadcastScreen(), "broadcast")
        screens.add(listenScreen(), "listen")
        // Width is kept between 400 and 660 px, with 600 preferred, and height follows the
        // screens; the glue on each side centres this column in wide windows.
        val content = object : JPanel() {
            override fun getPreferredSize() = Dimension(600, screens.preferredSize.height)
            override fun getMaximumSize() = Dimension(660, screens.preferredSize.height)
            override fun getMinimumSize() = Dimension(400, screens.preferredSize.height)
        }.apply {
            isOpaque = false; layout = BorderLayout(); add(screens, BorderLayout.CENTER)
        }
        val stage = ScrollHost().apply {
            background = BG; layout = BoxLayout(this, BoxLayout.X_AXIS)
            border = EmptyBorder(20, 24, 20, 24)
            add(Box.createHorizontalGlue()); add(content); add(Box.createHorizontalGlue())
        }
        // Horizontal scrolling is off; vertical scrolling moves in 24 px steps.
        val scroll = JScrollPane(stage, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER).apply {
            border = null; background = BG; viewport.background = BG; verticalScrollBar.unitIncrement = 24
        }
        contentPane.add(scroll, BorderLayout.CENTER)

        // Listeners are attached only after every component exists, since they read fields such as
        // liveCard and sessionCard.
        wireBroadcast(); wireFind(); wireJoin()
        bStatus.set("Ready", MUTED); lStatus.set("Idle", MUTED)

        // Fires every 28 ms, about 36 times a second, on the event thread. Each tick reads host
        // and participant, so a start or stop is reflected within one tick. The level comes from
        // the live object, else from the demo value, else 0.
        Timer(28) {
            val bActive = host != null || demoBroadcast
            bRing.active = bActive; bRing.tick()
            bWave.active = bActive; bWave.level = host?.level ?: if (demoBroadcast) 0.6f else 0f; bWave.tick()
            val lActive = participant != null || demoListen
            lRing.active = lActive; lRing.tick()
            lWave.active = lActive; lWave.level = participant?.level ?: if (demoListen) 0.5f else 0f; lWave.tick()
            host?.let { listenersValue.text = "${it.listenerCount}" }
        }.start()

        if (System.getenv("NORVIRIO_UI_DEMO") != null) demo()
        // The listen screen can be chosen at startup; its demo animation also needs the demo
        // variable to be set.
        if (System.getenv("NORVIRIO_UI_SCREEN") == "listen") {
            show("listen"); if (System.getenv("NORVIRIO_UI_DEMO") != null) demoListen = true
        }

        // The default size is 980 by 680 and the minimum 720 by 520, each trimmed to the usable
        // screen area. On a 900 by 600 area the size becomes 860 by 560 and the minimum stays 720
        // by 520.
        val scr = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        minimumSize = Dimension(minOf(720, scr.width - 20), minOf(520, scr.height - 20))
        setSize(minOf(980, scr.width - 40), minOf(680, scr.height - 40)); setLocationRelativeTo(null)
        // Forces 1560 by 900, ignoring the screen limits above.
        if (System.getenv("NORVIRIO_UI_MAX") != null) setSize(1560, 900)

        // The network check runs on a daemon thread, so it never keeps the JVM alive, and only the
        // label changes are posted back to the event thread. checkForUpdate turns any failure into
        // null, so nothing appears.
        Thread({
            val u = Updater.checkForUpdate()
            if (u != null) SwingUtilities.invokeLater {
                updateUrl = u.url; updateItem.text = "Update to v${u.version}"
                updateItem.isVisible = true; updateItem.parent?.revalidate()
            }
        }, "norvirio-updatecheck").apply { isDaemon = true; start() }
    }

    /**
     * Broadcast starts selected because the card layout first shows the first card added, which is
     * the broadcast screen.
     */
    private fun navRail(): JComponent {
        val bcast = NavItem("broadcast", "Broadcast", ::paintBroadcast) { show("broadcast") }
        val listn = NavItem("listen", "Listen", ::paintHeadphones) { show("listen") }
        navItems = listOf(bcast, listn); bcast.selected = true
        val brand = JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.X_AXIS); alignmentX = LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 40)
            add(object : JComponent() {
                // The size is fixed at 30 px to match the size passed to paintMark.
                init { val d = Dimension(30, 30); preferredSize = d; maximumSize = d; minimumSize = d }
                override fun paintComponent(g: Graphics) { paintMark(g.aa(), 30f) }
            })
            add(Box.createHorizontalStrut(10)); add(label("NorviRio", INK, 18f, true)); add(Box.createHorizontalGlue())
        }
        val rail = JPanel().apply {
            background = SURFACE; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            // In BorderLayout.WEST only the preferred width of 200 counts, and the rail stretches
            // to the full height.
            border = EmptyBorder(22, 16, 18, 16); preferredSize = Dimension(200, 10)
            add(brand); add(Box.createVerticalStrut(26))
            add(bcast); add(Box.createVerticalStrut(6)); add(listn)
            // The glue pushes the update link and the version label to the bottom of the rail.
            add(Box.createVerticalGlue()); add(updateItem); add(Box.createVerticalStrut(8))
            add(label("v${Build.VERSION}", Color(154, 154, 160), 12f))
        }
        navRailPanel = rail
        return rail
    }

    /**
     * Shows the card and marks only the nav item whose id matches, then repaints the rail to
     * redraw the selection.
     */
    private fun show(id: String) { cards.show(screens, id); navItems.forEach { it.selected = it.id == id }; navRailPanel?.repaint() }

    // ---- Broadcast screen ----
    private fun broadcastScreen(): JComponent {
        liveCard.apply {
            add(sectionLabel("Session code")); add(Box.createVerticalStrut(4)); add(codeValue)
            add(Box.createVerticalStrut(14)); add(sectionLabel("Join PIN")); add(Box.createVerticalStrut(4)); add(pinValue)
            add(Box.createVerticalStrut(4)); add(label("Listeners need this PIN. The QR alone will not let anyone in.", MUTED, 12.5f))
            add(Box.createVerticalStrut(16)); add(centered(qrLabel)); add(Box.createVerticalStrut(6))
            add(centered(label("Scan with the NorviRio app, then enter the PIN", MUTED, 12.5f)))
            add(Box.createVerticalStrut(16)); add(sectionLabel("Live audio")); add(Box.createVerticalStrut(6)); add(bWave)
            // Starts hidden; wireBroadcast and demo reveal it in place of the session setup card.
            add(Box.createVerticalStrut(14)); add(rowBetween(label("Listeners", INK, 15f, true), listenersValue)); isVisible = false
        }
        // This local shadows the field and is stored at the end so the listeners can hide it and
        // show it again.
        val sessionCard = Card().apply {
            add(sectionLabel("Session name")); add(Box.createVerticalStrut(7)); add(nameField)
            add(Box.createVerticalStrut(14)); add(sectionLabel("Audio source")); add(Box.createVerticalStrut(7)); add(sourceBox)
            add(Box.createVerticalStrut(10))
            add(JTextArea("To share this computer's sound, choose the \"System audio\" source. A microphone also works for a quick test.").apply {
                isEditable = false; isFocusable = false; isOpaque = false; lineWrap = true; wrapStyleWord = true
                foreground = MUTED; font = base.deriveFont(12.5f); border = null; alignmentX = LEFT_ALIGNMENT
                maximumSize = Dimension(600, 60)
            })
        }
        this.sessionCard = sessionCard
        return JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS); border = EmptyBorder(4, 4, 4, 4)
            add(titleRow("Broadcast", bStatus)); add(Box.createVerticalStrut(16))
            add(sessionCard); add(Box.createVerticalStrut(20)); add(centered(bRing)); add(Box.createVerticalStrut(20))
            add(broadcastBtn); add(Box.createVerticalStrut(16)); add(liveCard); add(Box.createVerticalStrut(10))
        }
    }

    // ---- Listen screen ----
    private fun listenScreen(): JComponent {
        val scroll = JScrollPane(sessionList).apply {
            alignmentX = LEFT_ALIGNMENT
            // Preferred height 220, kept between 150 and 320 so the list neither collapses nor
            // takes over the screen.
            preferredSize = Dimension(560, 220)
            maximumSize = Dimension(Int.MAX_VALUE, 320); minimumSize = Dimension(10, 150)
            border = BorderFactory.createLineBorder(DIVIDER); background = SURFACE; viewport.background = SURFACE
        }
        val liveL = Card().apply {
            add(sectionLabel("Live audio")); add(Box.createVerticalStrut(6))
            // Hidden until a join succeeds.
            add(lWave); isVisible = false
        }
        listenLiveCard = liveL
        return JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS); border = EmptyBorder(4, 4, 4, 4)
            add(titleRow("Listen", lStatus)); add(Box.createVerticalStrut(16)); add(centered(lRing))
            add(Box.createVerticalStrut(18)); add(findBtn)
            add(Box.createVerticalStrut(14)); add(scroll)
            add(Box.createVerticalStrut(16)); add(joinBtn)
            add(Box.createVerticalStrut(14)); add(liveL)
            add(Box.createVerticalStrut(10))
        }
    }

    // ---- Wiring ----
    private fun wireBroadcast() {
        // The button acts as a toggle: a null host means start, anything else means stop.
        broadcastBtn.addActionListener {
            if (host == null) {
                // A blank name falls back to "Desktop".
                val name = nameField.text.trim().ifBlank { "Desktop" }
                val preferred = if (sourceBox.selectedIndex <= 0) null else sources[sourceBox.selectedIndex - 1].mixerName
                // Try the chosen source, then every available input, then the default.
                var chosen: Host? = null; var lastErr: Throwable? = null
                // LinkedHashSet keeps insertion order and drops repeats. With preferred B and
                // sources A and B, the order is B, A, null. With the default entry chosen,
                // preferred is null, so the default input is tried first and the later null is
                // ignored.
                val candidates = LinkedHashSet<String?>().apply {
                    add(preferred); sources.forEach { add(it.mixerName) }; add(null)
                }
                for (mx in candidates) {
                    val h = Host(name, mx)
                    // A Host whose start throws is stopped before the next candidate is tried;
                    // errors from stop are ignored and only the last start error is kept.
                    try { h.start(); chosen = h; break } catch (e: Exception) { lastErr = e; runCatching { h.stop() } }
                }
                if (chosen != null) {
                    host = chosen; val h = chosen
                    codeValue.text = spaced(h.displayCode); pinValue.text = spaced(h.pin)
                    // A QR encoding failure leaves the label without an icon, but the broadcast
                    // still shows as running.
                    qrLabel.icon = runCatching { ImageIcon(makeQr(h.qrPayload(), 150)) }.getOrNull()
                    liveCard.isVisible = true; sessionCard?.isVisible = false
                    bStatus.set("Broadcasting", GREEN); broadcastBtn.text = "Stop broadcast"
                    broadcastBtn.putClientProperty("FlatLaf.style", PRIMARY_RED)
                    revalidate()
                } else {
                    // showToast does nothing, so the status pill is the only sign of the failure.
                    bStatus.set("Could not start", RED); showToast(lastErr)
                }
            } else {
                // host is cleared even if stop throws, so the button always returns to its start
                // state.
                runCatching { host?.stop() }; host = null
                liveCard.isVisible = false; sessionCard?.isVisible = true
                bStatus.set("Ready", MUTED); broadcastBtn.text = "Start broadcast"
                broadcastBtn.putClientProperty("FlatLaf.style", PRIMARY_GREEN)
                revalidate()
            }
        }
    }

    private fun wireFind() {
        findBtn.addActionListener {
            // Stops any previous scan and clears both lists together, which keeps their indexes
            // aligned.
            runCatching { discovery?.stop() }; discovery = null; sessions.clear(); listModel.clear()
            // Any exception in the setup is swallowed here.
            runCatching {
                val d = Discovery(); discovery = d; lStatus.set("Scanning", BLUE)
                findBtn.text = "Searching..."
                // Additions are posted to the event thread, so sessions and listModel change
                // together there. Entries with a blank display code are skipped, and a name
                // already in the list is ignored even if host or port differ.
                d.start({ s -> if (s.displayCode.isNotBlank()) SwingUtilities.invokeLater {
                    if (sessions.none { it.name == s.name }) { sessions.add(s); listModel.addElement(s) }
                } })
                // A one-shot 4.5 s timer. It resets the button text and, unless listening, reports
                // the count found so far. It does not stop the discovery.
                Timer(4500) { findBtn.text = "Find broadcasts nearby"; if (participant == null) lStatus.set(if (sessions.isEmpty()) "Idle" else "Found ${sessions.size}", MUTED) }.apply { isRepeats = false }.start()
            }
        }
    }

    private fun wireJoin() {
        joinBtn.addActionListener {
            if (participant == null) {
                // A missing selection gives -1, which fails the range check.
                val idx = sessionList.selectedIndex; if (idx !in sessions.indices) { lStatus.set("Pick a broadcast", MUTED); return@addActionListener }
                // A locked session needs a PIN that decrypts enc; an open session's code is
                // decoded from Base64 by openCode.
                val s = sessions[idx]; val code = if (s.locked) askPin(s) else s.openCode()
                // Only locked sessions get a status message here; an open session whose code
                // cannot be decoded returns with no message.
                if (code == null) { if (s.locked) lStatus.set("Wrong or no PIN", Color(255, 149, 0)); return@addActionListener }
                // If Participant construction or start throws, participant stays null and the
                // screen is unchanged.
                runCatching {
                    val p = Participant(s.host, s.port, code).apply { start() }
                    participant = p; lStatus.set("Listening", GREEN); listenLiveCard?.isVisible = true
                    joinBtn.text = "Leave broadcast"; joinBtn.putClientProperty("FlatLaf.style", PRIMARY_RED)
                    // The foreground is set by hand because the button was built with blue text
                    // for its outlined style.
                    joinBtn.foreground = Color.WHITE; revalidate()
                }
            } else {
                // participant is cleared even if stop throws.
                runCatching { participant?.stop() }; participant = null
                listenLiveCard?.isVisible = false; lStatus.set("Idle", MUTED); joinBtn.text = "Join selected"
                joinBtn.putClientProperty("FlatLaf.style", SECONDARY)
                joinBtn.foreground = BLUE; revalidate()
            }
        }
    }

    // Intentionally silent; the status pill already shows "Could not start".
    private fun showToast(t: Throwable?) { }

    /**
     * Failures are ignored, including systems where Desktop browsing is unsupported.
     */
    private fun openUrl(url: String) { runCatching { Desktop.getDesktop().browse(URI(url)) } }

    private fun askPin(s: Session): ByteArray? {
        // Cancelling the dialog returns null; the PIN is trimmed before use.
        val pin = JOptionPane.showInputDialog(this, "Enter the PIN for \"${s.name}\"", "Locked session", JOptionPane.PLAIN_MESSAGE) ?: return null
        // A null result leads wireJoin to show "Wrong or no PIN".
        return Crypto.decryptBroadcastCode(s.enc, pin.trim())
    }

    /**
     * On systems other than Windows this only opens updateUrl in the browser.
     */
    private fun runUpdate() {
        val os = System.getProperty("os.name").lowercase()
        if (!os.contains("win")) { updateUrl?.let(::openUrl); return }
        updateItem.text = "Downloading update..."
        // The download runs on a daemon thread into the temp directory, overwriting any earlier
        // file with the same name. It uses a fixed location, not the manifest's url.
        Thread({
            val installer = runCatching {
                val tmp = File(System.getProperty("java.io.tmpdir"), "NorviRio-Setup.exe")
                URI("https://downloads.example/NorviRio-Setup.exe").toURL().openStream().use { input ->
                    tmp.outputStream().use { output -> input.copyTo(output) }
                }; tmp
            }.getOrNull()
            SwingUtilities.invokeLater {
                var ok = false
                // The file must be larger than 1,000,000 bytes before it is launched; a smaller or
                // failed download falls back to opening updateUrl.
                if (installer != null && installer.length() > 1_000_000L) {
                    ok = runCatching {
                        // Start-process is asked to run the installer with the RunAs verb, so it
                        // asks for elevation; success means only that PowerShell was launched.
                        ProcessBuilder("powershell", "-Command", "Start-Process", "-FilePath", "\"${installer.absolutePath}\"", "-Verb", "RunAs").start()
                    }.isSuccess
                }
                // The app exits at once after a successful launch.
                if (ok) exitProcess(0) else { updateItem.text = "Get the update"; updateUrl?.let(::openUrl) }
            }
        }, "norvirio-update").apply { isDaemon = true; start() }
    }

    /**
     * Splits a six-character code into two groups of three, so 123456 becomes "123 456"; any other
     * length is returned unchanged.
     */
    private fun spaced(c: String) = if (c.length == 6) "${c.substring(0, 3)} ${c.substring(3)}" else c

    // ---- Components ----
    private fun pill(text: String, style: String, blueText: Boolean = false): JButton = JButton(text).apply {
        // blueText chooses blue text for the white outlined style and white text otherwise.
        foreground = if (blueText) BLUE else Color.WHITE; font = base.deriveFont(Font.BOLD, 15f)
        isFocusPainted = false; cursor = Cursor(Cursor.HAND_CURSOR); alignmentX = LEFT_ALIGNMENT
        // Unbounded width with a 52 px cap, so the button fills the column width in a BoxLayout.
        maximumSize = Dimension(Int.MAX_VALUE, 52)
        putClientProperty("FlatLaf.style", style)
    }

    private fun titleRow(t: String, pill: StatusPill): JPanel = JPanel().apply {
        isOpaque = false; layout = BoxLayout(this, BoxLayout.X_AXIS); alignmentX = LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 34)
        // The glue pushes the status pill to the right edge.
        add(label(t, INK, 25f, true)); add(Box.createHorizontalGlue()); add(pill)
    }

    private fun rowBetween(a: Component, b: Component): JPanel = JPanel().apply {
        isOpaque = false; layout = BoxLayout(this, BoxLayout.X_AXIS); alignmentX = LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 26)
        (a as? JComponent)?.alignmentX = LEFT_ALIGNMENT
        add(a); add(Box.createHorizontalGlue()); add(b)
    }

    /**
     * BoxLayout centres c between the two glues, while the wrapper stays left-aligned like its
     * siblings in the column.
     */
    private fun centered(c: Component): JPanel = JPanel().apply {
        isOpaque = false; layout = BoxLayout(this, BoxLayout.X_AXIS); alignmentX = LEFT_ALIGNMENT
        add(Box.createHorizontalGlue()); add(c); add(Box.createHorizontalGlue())
    }

    private fun label(text: String, color: Color, size: Float, bold: Boolean = false) = JLabel(text).apply {
        foreground = color; font = base.deriveFont(if (bold) Font.BOLD else Font.PLAIN, size); alignmentX = LEFT_ALIGNMENT
    }

    /**
     * The text is uppercased here, so callers pass it in normal case.
     */
    private fun sectionLabel(t: String) = JLabel(t.uppercase()).apply {
        foreground = MUTED; font = base.deriveFont(Font.BOLD, 11.5f); alignmentX = LEFT_ALIGNMENT
    }

    /**
     * Fills the UI with sample sessions and a sample broadcast without starting a Host;
     * demoBroadcast keeps the ring and waveform moving.
     */
    private fun demo() {
        arrayOf(Session("NorviRio-Desktop", "192.168.1.5", 5000, "588395", false, "AA==", 2),
                Session("Alex's iPhone", "192.168.1.9", 5001, "204117", true, "", 2))
            .forEach { sessions.add(it); listModel.addElement(it) }
        // Both sample sessions go into sessions and listModel, so this index also works in
        // wireJoin.
        sessionList.selectedIndex = 0
        codeValue.text = spaced("588395"); pinValue.text = spaced("049321")
        qrLabel.icon = runCatching { ImageIcon(makeQr("norvirio://join?code=588395&name=NorviRio-Desktop&locked=1&enc=QUJDRUZH&pv=3&ip=192.168.1.5&port=5000", 150)) }.getOrNull()
        liveCard.isVisible = true; sessionCard?.isVisible = false
        bStatus.set("Broadcasting", GREEN); demoBroadcast = true
        listenersValue.text = "3"
        broadcastBtn.text = "Stop broadcast"
        broadcastBtn.putClientProperty("FlatLaf.style", PRIMARY_RED)
    }
}
