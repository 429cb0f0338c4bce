/*
 * Lays out and draws one chat message bubble on a Canvas owned by a MessageView, and turns touches
 * on it into actions. The constructor reduces the message to parallel arrays of content strings
 * and type codes. It splits a single string joined by "[tymx.zndx]" markers when one is present.
 * init maps each code to an element kind, decideInputType cuts text into wrapped runs of plain
 * text, faces, phone numbers, links and line breaks, and initPosition measures every element into
 * per-kind string and position arrays. paint draws from those arrays offset by x and y, which the
 * owning view sets. willShow and noShow load and free bitmaps, and press, release, getClick and
 * getAudioClick handle touch feedback. Paints, font metrics, screen width and bubble images are
 * static and set up by the first instance.
 */
package com.calvivio.zndx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import com.calvivio.zndx.data.SmsMmsIMMessage;
import com.calvivio.zndx.transaction.GifLoandThreadHelper;
import com.calvivio.zndx.transaction.ZndxMessageService;
import com.calvivio.zndx.utils.StringUtil;
import com.calvivio.zndx.utils.gifOpenHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZndxTextView {

    /**
     * Construction time in milliseconds, as a string. drawText puts it into GIF keys so that two
     * bubbles showing the same file keep separate keys.
     */
    public String creationTime;
    /**
     * Bottom minus top of the 16dip text metrics, truncated to int. It is the height of one text
     * row throughout the layout and is set once by the first instance.
     */
    public static int fontHeight;
    public boolean isGifShowing;
    private static int fontTop;
    public static int fontBottom;
    /**
     * Negated ascent of the large paint. Subtracting it from a row's baseline gives the top edge
     * where images, audio buttons and GIFs are placed.
     */
    private static int fontAscent;
    private static Paint paintBig;
    private static Paint paintSmall;
    private static Paint paintLink;
    /**
     * Bubble box as {left, right, bottom}, relative to x and y; the top is y itself. initPosition
     * fills it and drawBackground and drawTime read it.
     */
    public int[] backgroundPosition;
    /**
     * Horizontal draw offset added to every stored left edge. Which setter may change it depends
     * on the message direction.
     */
    private int x;
    private int y;
    /**
     * Guards the non-fullscreen willShow and noShow pair, so bitmaps are requested once per
     * showing and freed once per hiding.
     */
    private boolean willShow;
    /**
     * One slot per imgs entry. willShow allocates it, and setBitmap or the shared download icons
     * fill it. A null slot means that image has not arrived yet.
     */
    private Bitmap[] bitmaps;
    private Bitmap[] facesBitmaps;
    /**
     * Index of the audio item whose button shows the stop state, or -1 when none does.
     */
    private int playItem;
    /**
     * Left edge of the timestamp text, before x is added.
     */
    private int timeZoneLeft;
    private boolean isFullScreen;
    private boolean isPressed;
    /**
     * Set when a non-fullscreen bubble with attachments grew past maxLine rows and layout stopped
     * early.
     */
    private boolean isLarge;
    /**
     * True when layout was cut off before the last element. drawText then draws the final text
     * entry in the small paint, and any tap makes getClick return true.
     */
    private boolean isMore;
    private boolean isNew;
    /**
     * Lets a tap start at most one download service request for this instance.
     */
    private boolean downloadFlag;
    /**
     * Set when nothing could be laid out, so the placeholder text is drawn in the small paint.
     */
    private boolean isNull;
    /**
     * Digits of the last tapped phone link. The phone and contact dialog listeners read it when an
     * item is chosen.
     */
    private String operatePhoneNumber;
    /**
     * Friend-card button rectangles as {left, top, right, bottom}. getBitmap adds empty arrays and
     * MessageView.getBitmapFromMessage fills them. A non-empty list is what makes getClick treat
     * the bubble as a card.
     */
    private ArrayList<int[]> button_position;
    /**
     * Card width and height filled by MessageView.getBitmapFromMessage. For cards these replace
     * the measured bubble size.
     */
    private int[] view_size;
    /**
     * Shared by all instances. Each GIF load callback appends its owner's whole per-GIF frame
     * list. Past six entries the oldest entry's frames are recycled and that entry is removed,
     * which caps animated frames held across bubbles.
     */
    public static ArrayList<ArrayList<ArrayList<Bitmap>>> total_gif_bitmap_list = new ArrayList<ArrayList<ArrayList<Bitmap>>>();
    /**
     * First GIF frames loaded by any instance, capped at ten. The oldest frames are recycled
     * first.
     */
    private static ArrayList<Bitmap> total_gif_bitmap_first_list = new ArrayList<Bitmap>();
    /**
     * Per-instance cache of first GIF frames keyed by file path. drawgifFirst draws from it and
     * refills an entry when its bitmap has been recycled.
     */
    private HashMap<String, Bitmap> first_gif_bitmap_list;
    public SmsMmsIMMessage smimm;
    private MessageView mv;
    private Rect rect;
    /**
     * Element kinds used inside layout. They differ from the content type codes that init switches
     * on, such as 131 or 444. Linefeed segments have no case in initPosition, so they take no
     * space.
     */
    private static final int TYPE_TEXT = 27;
    private static final int TYPE_LINEFEED = 26;
    private static final int TYPE_PHONE = 28;
    private static final int TYPE_HTTP = 29;
    private static final int TYPE_IMAGE = 30;
    private static final int TYPE_AUDIO = 31;
    private static final int TYPE_FACE_GIF = 32;
    private static final int TYPE_IMAGE_HTTP = 62;
    private static final int TYPE_VIDEO = 63;
    private static final int TYPE_IMAGE_FTP = 78;
    private static final int TYPE_VIDEO_LOCAL = 79;
    private static final int TYPE_IMAGE_LOCAL = 46;
    private static final int TYPE_AUDIO_LOCAL = 47;
    private static final int TYPE_FACE = 16;

    /**
     * Width of a four-character face code and of one CJK character in the large paint. They are -1
     * until the first instance measures them, and decideInputType uses them as right-margin
     * reserves when wrapping.
     */
    private static float face_width = -1;
    private static float chinese_width = -1;
    private Bitmap noPressed;
    /**
     * Each pressed state is its plain state plus one. getAudioClick increments the status on touch
     * and release decrements it again.
     */
    private static final int AUDIO_PLAY = 0;
    private static final int AUDIO_PLAY_PRESS = 1;
    private static final int AUDIO_STOP = 2;
    private static final int AUDIO_STOP_PRESS = 3;
    /**
     * Menu labels for a tapped phone number. PHONE_0 is shown for numbers already in contacts and
     * PHONE_1 adds a third entry. Their order must match the cases in phoneClick.
     */
    private static final String SEND = "信息";
    private static final String CALL = "拨号";
    private static final String INPUT = "存入通讯录";
    /**
     * Maximum bubble height for attachment messages outside full screen, in rows of fontHeight.
     */
    private static final int maxLine = 15;
    /**
     * Captured from the first MessageView only and then shared by all instances.
     */
    private static int screenWidth = 0;
    /**
     * Status labels indexed by showStatus. setStatus and the end of initPosition pick the index.
     */
    private static final String[] STATUS = new String[]{"失败", "发送", "已发", "送达", "已读", "SMS", "MMS",
            "群发"};
    private static final String[] PHONE_0 = new String[]{SEND, CALL};
    private static final String[] PHONE_1 = new String[]{SEND, CALL, INPUT};

    /**
     * Per-kind element strings. Each entry has a matching row in the parallel position array.
     * Image entries carry a four-character prefix such as "him:" or "lim:" that selects how a tap
     * is handled.
     */
    private String[] txts, phones, imgs, audios, gifs, https;

    /**
     * Each row is {left, right, top or baseline, bottom}, with x and y added at draw time.
     * Text-like rows use the baseline in the third slot. Phone and link rows add a fifth value,
     * the row key that joins pieces of one wrapped link. Image and GIF rows add a fifth value of 1
     * for pictures or 2 for video.
     */
    private float[][] txtPositions, phonePositions, httpPositions, imgPositions, audioPositions, facePositions, gifPositions;

    /**
     * Face drawable ids from mv.getFaceR, in the order the face codes appear.
     */
    private int[] faces;

    /**
     * GIF paths as "//path"; the leading two characters are dropped wherever the file path is
     * needed.
     */
    private ArrayList<String> giffaceLink;
    private int showStatus;
    /**
     * Status label baseline {x, y}. It is set only for ordinary sent bubbles, which is why
     * drawStatus checks it for null.
     */
    private int[] statusPosition;
    /**
     * Bubble nine-patch. setNinePatch rebuilds it whenever pressed state or status changes.
     */
    private NinePatch npImage;

    /**
     * Decoded once at class load through MessageView.ctt, so that context must be set before this
     * class is first used.
     */
    private static final Bitmap imgAudioPlay0 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_play_0);
    private static final Bitmap imgAudioPlayPress = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_play_1);
    private static final Bitmap imgAudioStop0 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_stop_0);
    private static final Bitmap imgAudioStop1 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_stop_1);
    private static final Bitmap imgReceive0 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_receive_0);
    private static final Bitmap imgReceive1 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_receive_1);
    private static final Bitmap imgReceive2 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_receive_2);
    private static final Bitmap imgSend0 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_send_0);
    private static final Bitmap imgSend1 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_send_1);
    private static final Bitmap imgSend2 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_send_2);
    private static final Bitmap imgSend3 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_send_3);
    private static final Bitmap imgSend4 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_send_4);
    private static final Bitmap imgSend5 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_send_5);
    private static final Bitmap imgSend6 = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.msg_bubble_send_6);
    private static final Bitmap imgDownload = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.download_0);
    private static final Bitmap imgDownloading = BitmapFactory.decodeResource(
            MessageView.ctt.getResources(), R.drawable.download_1);

    /**
     * Size of the play button image. It sets the width and height of every audio element.
     */
    private static final int AUDIO_WIDTH = imgAudioPlay0.getWidth();
    private static final int AUDIO_HEIGHT = imgAudioPlay0.getHeight();
    /**
     * Frame counter shared by all GIFs in this bubble. It advances once per drawText call while
     * the view is still.
     */
    private int current_gif;
    /**
     * Per-GIF flag checked before recycling that GIF's frames in drawText and notifyRecycledGif. A
     * set flag skips the recycling.
     */
    private boolean[] Gifrecycled;
    /**
     * audioStatus holds one AUDIO_* state per audio item. audioPressItem is the item touched by
     * getAudioClick, or -1.
     */
    private int audioStatus[], audioPressItem;
    /**
     * Wrap width for text rows in pixels.
     */
    private int width;
    private ArrayList<ArrayList<Bitmap>> gif_bitmap_list;
    private boolean IsRun;

    /**
     * Matches exactly "[", two lowercase hex digits and "]", four characters in all.
     */
    private final String FACEEXPRESSION = "^\\[[0-9a-f][0-9a-f]]$";
    /**
     * Dimension resources converted to pixels for the current display density.
     */
    private final float EIGHT = MessageView.ctt.getResources().getDimension(R.dimen.dip_8);
    private final float THIRTEEN = MessageView.ctt.getResources().getDimension(R.dimen.dip_13);
    private final float SIXTEEN = MessageView.ctt.getResources().getDimension(R.dimen.dip_16);

    public ZndxTextView(SmsMmsIMMessage smimm, MessageView mv, boolean isFullScreen) {

        // Converted to a string so it can be joined directly into GIF keys.
        creationTime = System.currentTimeMillis() + "";
        downloadFlag = true;
        isNull = false;
        this.mv = mv;
        isLarge = false;
        audioPressItem = -1;
        playItem = -1;
        x = 0;
        y = 0;
        button_position = new ArrayList<int[]>();
        view_size = new int[2];
        // A later MessageView with a different width does not change it, because the field is
        // written only while it is still 0.
        if (screenWidth == 0) screenWidth = mv.screenWidth;//得到手机屏幕宽度
        this.isFullScreen = isFullScreen;
        // Full screen leaves 10 px of margin. Otherwise text wraps at two thirds of the screen,
        // for example 720 px gives 480.
        if (isFullScreen) {
            width = screenWidth - 10;
        } else {
            width = screenWidth * 2 / 3;
        }
        this.smimm = smimm;
        // Font metrics and the wrap reserves are computed with this paint only once. Every later
        // bubble reuses them, so changing the text size here changes the whole layout.
        if (paintBig == null) {
            paintBig = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintBig.setTextSize(SIXTEEN);
            paintBig.setColor(Color.BLACK);
            Paint.FontMetrics fontMetrics = paintBig.getFontMetrics();
            fontHeight = (int) (fontMetrics.bottom - fontMetrics.top);
            fontTop = (int) -fontMetrics.top;
            fontBottom = (int) fontMetrics.bottom;
            fontAscent = (int) -fontMetrics.ascent;
            face_width = paintBig.measureText("[00]");
            chinese_width = paintBig.measureText("中");
        }
        if (paintSmall == null) {
            paintSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintSmall.setTextSize(THIRTEEN);
            paintSmall.setColor(Color.GRAY);
        }
        if (paintLink == null) {
            paintLink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            paintLink.setTextSize(SIXTEEN);
            paintLink.setColor(Color.BLUE);
        }
        // A null first part becomes empty, so the contains and split calls below and in getClick,
        // press and release work on a string.
        if (smimm.content[0] == null) {
            smimm.content[0] = "";
        }
        // A single part holding "[tymx.zndx]" markers is a composed message: split it into parts
        // and derive type codes from each part's prefix.
        if (smimm.content != null && smimm.content.length == 1 && smimm.content[0].contains("[tymx.zndx]")) {
            String[] contents = smimm.content[0].split("\\[tymx.zndx]");
            // A friend card wraps the whole original string as one local image. "img:local///"
            // loses "img:" below and becomes code 131. initPosition then drops "local///", eight
            // characters, leaving the original string for getBitmap to turn into a card.
            if (contents[contents.length - 1].startsWith("Friend:")) {
                contents = new String[]{"img:local///" + smimm.content[0]};
            }
            // Each code is category times 100 plus source: 131 local image, 111 http, 121 ftp, 230
            // local audio, 330 local video, 444 local GIF. 0 marks plain text.
            int[] types = new int[contents.length];
            for (int i = 0; i < contents.length; i++) {
                types[i] = 0;
                if (contents[i].startsWith("img:local")) {
                    contents[i] = contents[i].substring(4);
                    types[i] = 1 * 100 + 31;
                } else if (contents[i].startsWith("img:http")) {
                    contents[i] = contents[i].substring(4);
                    types[i] = 1 * 100 + 11;
                } else if (contents[i].startsWith("img:ftp")) {
                    contents[i] = contents[i].substring(4);
                    types[i] = 1 * 100 + 21;
                } else if (contents[i].startsWith("audio:local")) {
                    contents[i] = contents[i].substring(6);
                    types[i] = 2 * 100 + 30;
                } else if (contents[i].startsWith("audio:http")) {
                    contents[i] = contents[i].substring(6);
                    types[i] = 1 * 100 + 11;
                } else if (contents[i].startsWith("audio:ftp")) {
                    contents[i] = contents[i].substring(6);
                    types[i] = 1 * 100 + 21;
                } else if (contents[i].startsWith("video:local")) {
                    contents[i] = contents[i].substring(6);
                    types[i] = 3 * 100 + 30;
                } else if (contents[i].startsWith("video:http")) {
                    contents[i] = contents[i].substring(6);
                    types[i] = 1 * 100 + 11;
                } else if (contents[i].startsWith("video:ftp")) {
                    contents[i] = contents[i].substring(6);
                    types[i] = 1 * 100 + 21;
                } else if (contents[i].startsWith("txt:http")) {
                    contents[i] = contents[i].substring(4);
                    types[i] = 1 * 100 + 11;
                } else if (contents[i].startsWith("gif:local")) {
                    contents[i] = contents[i].substring(4);
                    types[i] = 4 * 100 + 44;
                }

            }
            init(contents, types, smimm.direction);
        } else {
            // Messages that are not composed use their stored parts and type codes unchanged.
            init(smimm.content, smimm.contentType, smimm.direction);
        }
    }

    private void init(String[] messages, int[] types, int direction) {
        // setStatus must run before setNinePatch, because it chooses noPressed, the bubble that
        // setNinePatch uses for sent messages.
        setStatus(smimm.messageStatus);
        setNinePatch();
        rect = new Rect();
        // One segment list per part. Each segment is {start, end, kind, row, ...}, and media
        // segments span a whole part on row 0.
        ArrayList<ArrayList<int[]>> result = new ArrayList<ArrayList<int[]>>();
        for (int i = 0; i < types.length; i++) {
            int type = -1;
            // The cases fall through on purpose and each sets type only if it is still -1. For
            // example, code 1 sets TYPE_IMAGE and then runs the code of 230 and 2, which keep it.
            // Code 2 alone gives TYPE_AUDIO.
            switch (types[i]) {
                case 0:
                    result.add(decideInputType(messages[i]));
                    break;
                case 1:
                    type = TYPE_IMAGE;
                case 230:
                    if (type == -1) type = TYPE_AUDIO_LOCAL;
                case 2:
                    if (type == -1) type = TYPE_AUDIO;
                    ArrayList<int[]> aud = new ArrayList<int[]>();
                    int[] info = new int[4];
                    info[2] = type;
                    aud.add(info);
                    result.add(aud);
                    break;
                // Code 3 sets TYPE_VIDEO and falls into the 330 case, which keeps it; code 330
                // alone gives TYPE_VIDEO_LOCAL.
                case 3:
                    type = TYPE_VIDEO;
                case 330:
                    if (type == -1) type = TYPE_VIDEO_LOCAL;
                    ArrayList<int[]> ved = new ArrayList<int[]>();
                    int[] info1 = new int[4];
                    info1[2] = type;
                    ved.add(info1);
                    result.add(ved);
                    break;
                // 111, 121 and 131 share one segment builder and differ only in kind: http image,
                // ftp image or local image.
                case 111:
                    if (type == -1) type = TYPE_IMAGE_HTTP;
                case 121:
                    if (type == -1) type = TYPE_IMAGE_FTP;
                case 131:
                    if (type == -1) type = TYPE_IMAGE_LOCAL;
                    ArrayList<int[]> img = new ArrayList<int[]>();
                    int[] info3 = new int[4];
                    info3[2] = type;
                    img.add(info3);
                    result.add(img);
                    break;
                case 444:
                    type = TYPE_FACE_GIF;
                    ArrayList<int[]> face = new ArrayList<int[]>();
                    int[] info2 = new int[4];
                    info2[2] = type;
                    face.add(info2);
                    result.add(face);
                    break;
                // Any other code is laid out as an MMS image part loaded through
                // DataProcess.getPartBitmap.
                default:
                    ArrayList<int[]> a = new ArrayList<int[]>();
                    int[] aa = new int[4];
                    aa[2] = TYPE_IMAGE;
                    a.add(aa);
                    result.add(a);
                    break;
            }
        }
        initPosition(result, messages, direction);
    }

    /**
     * 当主界面发生变化时候,会有这个方法可以设置X 坐标（仅发送方向的信息）
     */
    public void setShowXWhenConfigurationChanged(int x1) {
        // Direction 1 marks received messages, so this setter only moves sent and other
        // non-received bubbles.
        if (this.smimm.direction != 1) {
            x = x1;
        }
    }

    /**
     * 设置接收方向信息的X 坐标.
     */
    public void setReceiveX(int x) {
        if (this.smimm.direction == 1) {
            this.x = x;
        }
    }

    /**
     * 设置Y 坐标
     */
    public void setY(int y) {
        this.y = y;
    }

    public void paint(Canvas c) {
        // Full screen shows only the content. Otherwise the bubble is drawn first so content, time
        // and status are painted over it.
        if (isFullScreen) {
            drawText(c);
        } else {
            drawBackground(c);
            drawText(c);
            drawTime(c);
            drawStatus(c);
        }
    }

    /**
     * 显示的时间的状态，如 -》 MMS  发送  等
     */
    private void drawStatus(Canvas c) {
        // Only non-received bubbles show a status, and only those that initPosition gave a label
        // position.
        if (smimm.direction != 1 && statusPosition != null) {
            c.drawText(STATUS[showStatus], statusPosition[0] + x, statusPosition[1]
                    + y, paintSmall);
        }
    }

    /**
     * 单条信息的时间的显示
     */
    private void drawTime(Canvas c) {
        // Baseline for the timestamp, placed one ascent below the bubble's bottom edge less the
        // font's bottom. It is skipped while fully above or below the visible area.
        float my = backgroundPosition[2] + fontAscent + y
                - fontBottom;
        if (my > -fontHeight && my < MessageView.height) {
            c.drawText(smimm.datetamp, timeZoneLeft + x, my,
                    paintSmall);
        }
    }

    /**
     * 画主要内容
     */
    private void drawText(Canvas c) {
        System.out.println("------------------drawText-----------------");
        boolean flag;
        // Images are drawn only once willShow has allocated bitmaps. Slots that are null or
        // recycled are skipped without affecting the culling flag.
        if (bitmaps != null) {
            flag = false;
            for (int i = 0; i < imgs.length; i++) {
                float my = imgPositions[i][2] + y;
                if (bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                    int imgHeight = (bitmaps[i].getHeight());
                    // Culling: once a visible image has been drawn, the first one found off screen
                    // ends the loop. Later images sit further down the bubble.
                    if (my >= -imgHeight && my <= MessageView.height) {
                        c.drawBitmap(bitmaps[i], imgPositions[i][0] + x + 4, my, paintBig);
                        // A kind of 2 marks a video thumbnail. The play overlay is centred:
                        // subtraction binds tighter than the shift, so a 200 px thumbnail and 64
                        // px overlay give (200 - 64) >> 1 = 68.
                        if (imgPositions[i][4] == 2) {
                            float vox = imgPositions[i][0] + x + (bitmaps[i].getWidth() - MessageView.videoOverlay.getWidth() >> 1);
                            float voy = my + (bitmaps[i].getHeight() - MessageView.videoOverlay.getHeight() >> 1);
                            c.drawBitmap(MessageView.videoOverlay, 4 + vox, voy, paintBig);
                        }
                        flag = true;
                    } else if (flag) {
                        break;
                    }
                }
            }
        }
        if (facesBitmaps != null) {
            flag = false;
            for (int i = 0; i < faces.length; i++) {
                float my = facePositions[i][2] + y;
                if (facesBitmaps[i] != null && !facesBitmaps[i].isRecycled()) {
                    int imgHeight = (facesBitmaps[i].getHeight());
                    if (my >= -imgHeight && my <= MessageView.height) {
                        c.drawBitmap(facesBitmaps[i], facePositions[i][0] + x, my, paintBig);
                        flag = true;
                    } else if (flag) {
                        break;
                    }
                }
            }

        }
        // Audio buttons need no loaded bitmap. The image is picked from the item's current state.
        if (audios != null) {
            flag = false;
            for (int i = 0; i < audios.length; i++) {
                float my = audioPositions[i][2] + y;
                if (my >= -AUDIO_HEIGHT && my <= MessageView.height) {
                    switch (audioStatus[i]) {
                        case AUDIO_PLAY:
                            c.drawBitmap(imgAudioPlay0, audioPositions[i][0] + x, my, paintBig);
                            break;
                        case AUDIO_PLAY_PRESS:
                            c.drawBitmap(imgAudioPlayPress, audioPositions[i][0] + x, my, paintBig);
                            break;
                        case AUDIO_STOP:
                            c.drawBitmap(imgAudioStop0, audioPositions[i][0] + x, my, paintBig);
                            break;
                        case AUDIO_STOP_PRESS:
                            c.drawBitmap(imgAudioStop1, audioPositions[i][0] + x, my, paintBig);
                            break;
                    }
                    flag = true;
                } else if (flag) {
                    break;
                }
            }
        }
        if (phones != null) {
            flag = false;
            for (int i = 0; i < phones.length; i++) {
                float my = phonePositions[i][2] + y;
                // Text rows store baselines, so the range runs from 0 to one row below the view
                // height. That keeps partly visible bottom rows drawn.
                if (my >= 0 && my <= MessageView.height + fontHeight) {
                    c.drawText(phones[i], phonePositions[i][0] + x, my, paintLink);
                    flag = true;
                } else if (flag) {
                    break;
                }
            }
        }
        if (https != null) {
            flag = false;
            for (int i = 0; i < https.length; i++) {
                float my = httpPositions[i][2] + y;
                if (my >= 0 && my <= MessageView.height + fontHeight) {
                    c.drawText(https[i], httpPositions[i][0] + x, my, paintLink);
                    flag = true;
                } else if (flag) {
                    break;
                }
            }
        }
        if (txts != null) {
            flag = false;
            for (int i = 0; i < txts.length; i++) {
                float my = txtPositions[i][2] + y;
                if (my >= 0 && my <= MessageView.height + fontHeight) {
                    // The final text entry is the "more" prompt when the layout was cut off. Both
                    // it and the empty-content placeholder use the small grey paint.
                    if ((isMore && i == txts.length - 1) || isNull) {
                        c.drawText(txts[i], txtPositions[i][0] + x, my, paintSmall);
                    } else {
                        c.drawText(txts[i], txtPositions[i][0] + x, my, paintBig);
                    }
                    flag = true;
                } else if (flag) {
                    break;
                }
            }
        }
        if (gifs != null) {

            // Flags MessageView that a GIF bubble drew in this pass.
            mv.isDraw = true;
            // Frames animate only while the view is not scrolling and the key state is 2 or -1.
            // Otherwise the branch below draws first frames and frees animated frames.
            if (mv.speed == 0 && (mv.keyState == 2 || mv.keyState == -1)) {
                for (int i = 0; i < gifs.length; i++) {
                    float my = gifPositions[i][2] + y;
                    final int index = i;
                    // The key appends creationTime (this view's creation time) and the index to the
                    // file path, so the same file in two bubbles gets separate keys. Only the
                    // part before "&&" is used as the path.
                    final String path = gifs[i].substring(2) + "&&" + creationTime + i;
                    // gifInfos must already hold this path; initPosition fills it while
                    // measuring each GIF.
                    int imgHeight = (myGIFHelp.gifInfos.get(gifs[i].substring(2)).height);
                    if (my >= -imgHeight && my <= MessageView.height) {//判断gif显示位置区间，是否在屏幕坐标区间
                        if (gif_bitmap_list.get(i).size() > 0) {//如果bit图数组中包含至少一个图，则显示当前bit图
                            // The frame is the shared counter modulo the frame count, so with 3
                            // frames and current_gif 7, frame 1 is shown.
                            Bitmap bitmap = gif_bitmap_list.get(i).get(current_gif % gif_bitmap_list.get(i).size());
                            if (bitmap != null && !bitmap.isRecycled()) {
                                c.drawBitmap(bitmap, gifPositions[index][0] + x, my, paintBig);
                            }else{
                                gif_bitmap_list.get(i).clear();
                                mv.mGifLoandThreadHelper.startloadGif(gifs[index].substring(2),
                                        new GifLoandThreadHelper.GifCallBack() {
                                            @Override
                                            public void callBack(ArrayList<Bitmap> bitmap) {
                                                // A load result is used only while the list is still
                                                // empty, so overlapping requests do not add frames
                                                // twice. The whole frame list is then registered in
                                                // the static list, which recycles its oldest entry
                                                // past six.
                                                if(gif_bitmap_list.get(index).size() == 0){
                                                    gif_bitmap_list.get(index).addAll(bitmap);
                                                    total_gif_bitmap_list.add(gif_bitmap_list);
                                                    if (total_gif_bitmap_list.size() > 6) {
                                                        ArrayList<ArrayList<Bitmap>> bit_list = total_gif_bitmap_list.get(0);
                                                        for (int i = 0; i < bit_list.size(); i++) {
                                                            ArrayList<Bitmap> bi_list = bit_list.get(i);
                                                            for (int j = 0; j < bi_list.size(); j++) {
                                                                Bitmap bit = bi_list.get(j);
                                                                if (bit != null && !bit.isRecycled()) {
                                                                    bit.recycle();
                                                                }
                                                            }
                                                            bi_list.clear();
                                                        }
                                                        total_gif_bitmap_list.remove(0);
                                                    }
                                                }
                                            }
                                        });
                                drawgifFirst(c, path.split("&&")[0], index, my);
                            }

                        } else {
                            // No frames yet: start a background load and draw the first frame now,
                            // so the bubble is never blank while loading.
                            mv.mGifLoandThreadHelper.startloadGif(gifs[index].substring(2),
                                    new GifLoandThreadHelper.GifCallBack() {
                                        @Override
                                        public void callBack(ArrayList<Bitmap> bitmap) {
                                            if(gif_bitmap_list.get(index).size() == 0){
                                                gif_bitmap_list.get(index).addAll(bitmap);
                                                total_gif_bitmap_list.add(gif_bitmap_list);
                                                if (total_gif_bitmap_list.size() > 6) {
                                                    ArrayList<ArrayList<Bitmap>> bit_list = total_gif_bitmap_list.get(0);
                                                    for (int i = 0; i < bit_list.size(); i++) {
                                                        ArrayList<Bitmap> bi_list = bit_list.get(i);
                                                        for (int j = 0; j < bi_list.size(); j++) {
                                                            Bitmap bit = bi_list.get(j);
                                                            if (bit != null && !bit.isRecycled()) {
                                                                bit.recycle();
                                                            }
                                                        }
                                                        bi_list.clear();
                                                    }
                                                    total_gif_bitmap_list.remove(0);
                                                }
                                            }
                                        }
                                    });
                            drawgifFirst(c, path.split("&&")[0], index, my);
                        }
                    } else {
                        // A GIF scrolled out of view has its frames recycled and dropped, so they
                        // are loaded again when it returns.
                        for (int j = 0; j < gif_bitmap_list.get(i).size(); j++) {
                            Bitmap bt = gif_bitmap_list.get(i).get(j);
                            if (bt != null && !bt.isRecycled()) {
                                bt.recycle();
                            }
                        }
                        gif_bitmap_list.get(i).clear();
                    }

                }

            } else {
                // While scrolling, only the first frame of each visible GIF is drawn. Animated
                // frames are freed unless the GIF's flag is set.
                for (int i = 0; i < gifs.length; i++) {
                    float my = gifPositions[i][2] + y;
                    final int index = i;
                    final String path = gifs[i].substring(2);
                    int imgHeight = (myGIFHelp.gifInfos.get(gifs[i].substring(2)).height);
                    if (my >= -imgHeight && my <= MessageView.height) {
                        drawgifFirst(c, path, index, my);
                    }
                    if (!Gifrecycled[index]) {
                        Gifrecycled[index] = true;
                        for (int j = 0; j < gif_bitmap_list.get(i).size(); j++) {
                            Bitmap bt = gif_bitmap_list.get(i).get(j);
                            if (bt != null && !bt.isRecycled()) {
                                bt.recycle();
                            }
                        }
                        gif_bitmap_list.get(i).clear();
                    }
                }
            }
            // The frame counter advances only while the view is still, so animations pause during
            // scrolling instead of skipping frames.
            if (mv.speed == 0) {
                ++current_gif;
            }
        }

    }

    /**
     * 撤销所有不再显示的Gif.。
     */
    public void notifyRecycledGif() {
        // Uses the same visibility test as drawText, inverted. It lets the owner free frames of
        // GIFs that moved off screen without drawing.
        if (gifs != null) {
            for (int i = 0; i < gifs.length; i++) {
                float my = gifPositions[i][2] + y;
                int imgHeight = (myGIFHelp.gifInfos.get(gifs[i].substring(2)).height);
                if (!(my >= -imgHeight) || !(my <= MessageView.height)) {
                    if (!Gifrecycled[i]) {
                        Gifrecycled[i] = true;
                        for (int j = 0; j < gif_bitmap_list.get(i).size(); j++) {
                            Bitmap bitmap = gif_bitmap_list.get(i).get(j);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                        gif_bitmap_list.get(i).clear();
                    }
                }
            }
        }
    }

    /**
     * 绘制Gif的第一帧。先从first_gif_bitmap_list里获取，取不到则通过myGIFHelp加载，
     * 加载结果同时存入全局列表，列表超过10张时从最前面开始回收。
     *
     * @param index  gifPositions的次序，确定Gif显示的位置。
     * @param my     纵坐标
     */
    private void drawgifFirst(Canvas canvas, final String path, final int index, final float my) {
        // A cached first frame is drawn directly. A recycled or missing one triggers an
        // asynchronous load, so nothing is drawn for that GIF in this pass.
        if (first_gif_bitmap_list.containsKey(path)) {
            Bitmap bitmap = first_gif_bitmap_list.get(path);
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, gifPositions[index][0] + x, my, paintBig);
            } else {
                myGIFHelp help = myGIFHelp.getInstance(mv.zndxMessages);
                help.loadGifFrame(path, new myGIFHelp.GIFCallback() {
                    @Override
                    public void callback(Bitmap bit, String path, int delay) {
                        // The callback stores the frame for this instance. It adds the frame to
                        // the shared capped list only when myGIFHelp.gifmap has no key of the path
                        // plus "&&0".
                        first_gif_bitmap_list.put(path, bit);
                        if (!myGIFHelp.gifmap.containsKey(path + "&&0")) {
                            total_gif_bitmap_first_list.add(bit);
                            while (total_gif_bitmap_first_list.size() > 10) {
                                Bitmap bitp = total_gif_bitmap_first_list.get(0);
                                if (bitp != null && !bitp.isRecycled()) {
                                    bitp.recycle();
                                }
                                total_gif_bitmap_first_list.remove(0);
                            }
                        } else {
                            return;
                        }
                    }
                }, 0);
            }
        } else {
            // Same load path as for a recycled cache entry, used the first time a path is drawn by
            // this bubble.
            myGIFHelp help = myGIFHelp.getInstance(mv.zndxMessages);
            help.loadGifFrame(path, new myGIFHelp.GIFCallback() {
                @Override
                public void callback(Bitmap bit, String path, int delay) {
                    first_gif_bitmap_list.put(path, bit);
                    if (!myGIFHelp.gifmap.containsKey(path + "&&0")) {
                        total_gif_bitmap_first_list.add(bit);
                        while (total_gif_bitmap_first_list.size() > 10) {
                            Bitmap bitp = total_gif_bitmap_first_list.get(0);
                            if (bitp != null && !bitp.isRecycled()) {
                                bitp.recycle();
                            }
                            total_gif_bitmap_first_list.remove(0);
                        }
                    } else {
                        return;
                    }
                }
            }, 0);
        }
    }

    /**
     * 画背景气泡
     */
    private void drawBackground(Canvas c) {

        // The shared Rect is reused on every draw. Its top is y itself, so the bubble begins
        // exactly at the vertical offset set by the owner.
        rect.left = backgroundPosition[0] + x;
        rect.right = backgroundPosition[1] + x;
        rect.top = y;
        rect.bottom = backgroundPosition[2] + y;
        npImage.draw(c, rect);
    }

    /**
     * 判断是否点击到某个链接
     *
     * @return true:表示点击了“点击查看更多”
     */
    public boolean getClick(float x, float y) {
        // Only x is made relative to the bubble. y is compared with stored positions as given, so
        // callers must pass it relative to the bubble's top.
        x -= this.x;
        // A cut-off bubble treats every tap as "show more", and the caller acts on the true
        // result.
        if (isMore) return true;
        if (phonePositions != null) {
            int row = -1;
            int index = -1;
            boolean flag = false;
            for (int i = 0; i < phonePositions.length; i++) {
                // Stored third and fourth values are baseline and baseline plus fontHeight.
                // Subtracting fontHeight turns them into the glyph box from row top to baseline.
                if (x >= phonePositions[i][0] && x <= phonePositions[i][1]
                        && y >= phonePositions[i][2] - fontHeight
                        && y <= phonePositions[i][3] - fontHeight) {
                    // The fifth value is the row key: part index times 1000000 plus the segment
                    // index from decideInputType. A number wrapped onto two lines leaves two
                    // phones entries with the same key.
                    row = (int) phonePositions[i][4];
                    index = i;
                    flag = true;
                    break;
                }
            }
            if (flag) {
                int start = index, end = index;
                StringBuilder sbPhone = new StringBuilder();
                // Walks backward and forward while the key matches and joins all pieces. A tap on
                // either half of a wrapped number yields the whole number.
                for (int i = index; i >= 0; i--) {
                    if (phonePositions[i][4] == row) {
                        start = i;
                    } else {
                        break;
                    }
                }
                for (int i = index; i < phonePositions.length; i++) {
                    if (phonePositions[i][4] == row) {
                        end = i;
                    } else {
                        break;
                    }
                }
                for (int i = start; i <= end; i++) {
                    sbPhone.append(phones[i]);
                }
                StringBuilder sbNumber = new StringBuilder();
                // Keeps only digits, so "138-0013" becomes "1380013" for the dialog title and
                // later actions.
                for (int i = 0; i < sbPhone.length(); i++) {
                    char temp = sbPhone.charAt(i);
                    if (temp >= '0' && temp <= '9') {
                        sbNumber.append(temp);
                    }
                }
                operatePhoneNumber = sbNumber.toString();
                AlertDialog.Builder menuBuilder = new AlertDialog.Builder(MessageView.ctt);
                menuBuilder.setTitle(operatePhoneNumber);
                // Known numbers get two menu items. Unknown ones get a third for saving to
                // contacts, which is handled as item 2 in phoneClick.
                if (mv.isInContact(operatePhoneNumber)) {
                    menuBuilder.setItems(PHONE_0, phoneClick);
                } else {
                    menuBuilder.setItems(PHONE_1, phoneClick);
                }
                menuBuilder.create();
                menuBuilder.show();
                // Resets press visuals, because the dialog takes over the touch.
                release();
            }
        }
        if (httpPositions != null){
            int row = -1;
            int index = -1;
            boolean flag = false;
            for (int i = 0; i < httpPositions.length; i++) {
                if (x >= httpPositions[i][0] && x <= httpPositions[i][1]
                        && y >= httpPositions[i][2] - fontHeight
                        && y <= httpPositions[i][3] - fontHeight) {
                    row = (int) httpPositions[i][4];
                    index = i;
                    flag = true;
                    break;
                }
            }
            if (flag) {
                int start = index, end = index;
                StringBuilder sbHttp = new StringBuilder();
                for (int i = index; i >= 0; i--) {
                    if (httpPositions[i][4] == row) {
                        start = i;
                    } else {
                        break;
                    }
                }
                for (int i = index; i < httpPositions.length; i++) {
                    if (httpPositions[i][4] == row) {
                        end = i;
                    } else {
                        break;
                    }
                }
                for (int i = start; i <= end; i++) {
                    sbHttp.append(https[i]);
                }
                String url = sbHttp.toString().trim();
                int index0 = url.indexOf("@");
                int index1 = url.indexOf(".");
                if (index0 > 0 && index1 > 0 && index0 < index1) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url});
                    MessageView.ctt.startActivity(Intent.createChooser(intent, "请选择邮件发送程序"));
                } else {
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    MessageView.ctt.startActivity(intent);
                }
                release();
            }
        }
        // A non-empty button list means getBitmap built a friend card. In that case plain image
        // taps below are not checked.
        if (button_position != null && button_position.size() > 0) {
            String[] contents = smimm.content[0].split("\\[tymx.zndx]");
            int size = contents.length;
            // Cards ending in "Friend:0" or "Friend:2" have one button with 10 px of touch slop. A
            // hit redraws the card unpressed (state -1) and runs the button action. A miss
            // anywhere else runs the card's background action.
            if (contents[size - 1].startsWith("Friend:0") || contents[size - 1].startsWith("Friend:2")) {
                isPressed = false;
                if (x >= button_position.get(0)[0] - 10 && x <= button_position.get(0)[2] + 10
                        && y >= button_position.get(0)[1] - 10 && y <= button_position.get(0)[3] + 10) {
                    if (bitmaps != null) {
                        if (bitmaps[0] != null) {
                            if (!bitmaps[0].isRecycled())
                                bitmaps[0].recycle();
                            bitmaps[0] = null;
                        }
                        bitmaps[0] = mv.getFriendRecommendClickBitmap(smimm.content[0], -1);
                        mv.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
                    }
                    mv.dealClickFriendRecommendButton(smimm.content[0]);
                } else {
                    mv.dealClickFriendRecommendBack(smimm.content[0]);
                }
            } else if (contents[size - 1].startsWith("Friend:1")) {
                // "Friend:1" cards have two buttons: index 0 sends the OK action and index 1 the
                // NO action. If the loop finishes without a hit, i equals the list size and the
                // background action runs.
                isPressed = false;
                int i = 0;
                for (i = 0; i < button_position.size(); i++) {
                    if (x >= button_position.get(i)[0] - 10 && x <= button_position.get(i)[2] + 10
                            && y >= button_position.get(i)[1] - 10 && y <= button_position.get(i)[3] + 10) {
                        if (i == 0) {
                            if (bitmaps != null) {
                                if (bitmaps[0] != null) {
                                    if (!bitmaps[0].isRecycled())
                                        bitmaps[0].recycle();
                                    bitmaps[0] = null;
                                }
                                bitmaps[0] = mv.getFriendRecommendClickBitmap(smimm.content[0], -1);
                                mv.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
                            }
                            mv.dealClickFriendVButton_OK(smimm.content[0]);

                        } else {
                            if (bitmaps != null) {
                                if (bitmaps[0] != null) {
                                    if (!bitmaps[0].isRecycled())
                                        bitmaps[0].recycle();
                                    bitmaps[0] = null;
                                }
                                bitmaps[0] = mv.getFriendRecommendClickBitmap(smimm.content[0], -1);
                                mv.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
                            }
                            mv.dealClickFriendVButton_NO(smimm.content[0]);
                        }
                        break;
                    }
                }
                if (i == button_position.size()) {
                    mv.dealClickFriendRecommendBack(smimm.content[0]);
                }
            }
        } else {
            // Image hits use the stored top and bottom directly, unlike text rows. A slot still
            // null ignores the tap.
            if (imgPositions != null) {
                for (int i = 0; i < imgPositions.length; i++) {
                    if (x >= imgPositions[i][0] && x <= imgPositions[i][1]
                            && y >= imgPositions[i][2] && y <= imgPositions[i][3]) {
                        if (bitmaps[i] != null) {
                            // The "waitdownload" placeholder shows the downloading icon and starts
                            // the message service with the id and flags below. downloadFlag limits
                            // this to one request.
                            if (imgs[i].equals("him:waitdownload")) {
                                bitmaps[i] = imgDownloading;
                                if (downloadFlag) {
                                    Intent myintent = new Intent(MessageView.ctt,
                                            ZndxMessageService.class);
                                    myintent.putExtra("zndx.from", 1);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("phoneNumber", "");
                                    bundle.putInt("mms_sndrcv_flag", 4);
                                    bundle.putInt("messageId", smimm.messageId - 10000000);
                                    bundle.putBoolean("deliveryReportFlag", false);
                                    myintent.putExtras(bundle);
                                    MessageView.ctt.startService(myintent);
                                    downloadFlag = false;
                                }
                            } else if (imgs[i].startsWith("him:")) {
                                bitmaps[i] = imgDownloading;
                                if (downloadFlag) {
                                    forDownload();
                                    downloadFlag = false;
                                }
                            } else if (imgs[i].startsWith("msv:")) {
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                it.setDataAndType(Uri.fromFile(new File(DataProcess.getVideoPath(MessageView.ctt, imgs[i].substring(4)))), "video/3gpp");
                                MessageView.ctt.startActivity(it);
                            } else if (imgs[i].startsWith("liv:")) {
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                it.setDataAndType(Uri.fromFile(new File(imgs[i].substring(4))), "video/3gpp");
                                MessageView.ctt.startActivity(it);
                            } else {
                                // Opens the photo screen with every loaded bitmap in this bubble
                                // and the tapped index. Slots not yet delivered are passed as
                                // null.
                                Intent intent = new Intent(MessageView.ctt, MmsPhotoActivity.class);
                                ArrayList<Bitmap> bl = new ArrayList<Bitmap>();
                                for (int j = 0; j < imgs.length; j++) {
                                    bl.add(bitmaps[j]);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putInt("choose", i);
                                bundle.putParcelableArrayList("mmsphoto", bl);
                                intent.putExtras(bundle);
                                MessageView.ctt.startActivity(intent);
                            }
                            release();
                        }
                    }
                }
            }
        }
        // Completes an audio press started by getAudioClick. audioPressItem is cleared before
        // release, so release does not decrement the state chosen here.
        if (audioPressItem != -1) {
            if (audios[audioPressItem].startsWith("him:")) {
                forDownload();
            } else {
                switch (audioStatus[audioPressItem]) {
                    // Stops any playback and resets the previous stop button before starting this
                    // item. Failure to play returns the button to its play state.
                    case AUDIO_PLAY_PRESS:
                        mv.audioRelease();
                        audioStop();
                        if (mv.audioPlay(audios[audioPressItem])) {
                            playItem = audioPressItem;
                            audioStatus[audioPressItem] = AUDIO_STOP;
                        } else {
                            audioStatus[audioPressItem] = AUDIO_PLAY;
                        }
                        break;
                    case AUDIO_STOP_PRESS:
                        mv.audioRelease();
                        break;
                }
            }
            audioPressItem = -1;
            release();
        }
        return false;
    }

    /**
     * 对于下载按钮的处理，去下载音乐或图片
     */
    private void forDownload() {
        // Rebuilds parts from the composed string with codes 1 for image, 2 for audio and 0
        // otherwise, removing the "img:" or "audio:" prefix. The message service receives them
        // under the action code 40.
        String[] parts = smimm.content[0].split("\\[tymx.zndx]");
        String[] contents = new String[parts.length];
        int[] types = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String content;
            int type = 0;
            content = parts[i];
            if (content.startsWith("img:")) {
                type = 1;
                content = content.substring(4);
            } else if (content.startsWith("audio:")) {
                type = 2;
                content = content.substring(6);
            }
            types[i] = type;
            contents[i] = content;
        }
        parts = null;
        Intent intent = new Intent(MessageView.ctt, ZndxMessageService.class);
        intent.putExtra("zndx.from", 40);
        intent.putExtra("messages", contents);
        intent.putExtra("types", types);
        intent.putExtra("phoneNumber", smimm.contactAddress);
        intent.putExtra("messageId", smimm.messageId);
        MessageView.ctt.startService(intent);
    }

    /**
     * 显示音乐停止按键监听
     */
    public void audioStop() {
        // Puts the button of the item that was playing back to play; called before a new item
        // starts and when playback ends.
        if (playItem != -1) {
            audioStatus[playItem] = AUDIO_PLAY;
            playItem = -1;
        }
    }

    /**
     * Marks a hit button pressed by moving it from play to play-pressed or from stop to
     * stop-pressed. The click is finished by getClick or undone by release.
     */
    public boolean getAudioClick(float x, float y) {
        if (audioPositions != null) {
            x -= this.x;
            for (int i = 0; i < audioPositions.length; i++) {
                if (x >= audioPositions[i][0] && x <= audioPositions[i][1]
                        && y >= audioPositions[i][2] && y <= audioPositions[i][3]) {
                    audioStatus[i]++;
                    audioPressItem = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always reports no button hit.
     */
    public boolean clickInButton(float x, float y) {

        return false;
    }

    /**
     * 设置气泡
     */
    private void setNinePatch() {
        // The bubble depends on direction, pressed state and id range. Received ids above
        // 100000000 use one image and others a second. Sent ids above that use the status bubble
        // unless they are at least 200000000 with message type 0 or 1.
        Bitmap bitmap;
        if (smimm.direction == 1) {
            if (isPressed) {
                bitmap = imgReceive0;
            } else {
                if (smimm.messageId > 100000000) {
                    bitmap = imgReceive1;
                } else {
                    bitmap = imgReceive2;
                }
            }
        } else {
            if (isPressed) {
                bitmap = imgSend0;
            } else {
                if (smimm.messageId > 100000000) {
                    if (smimm.messageId >= 200000000
                            && (smimm.messsageType == 0
                            || smimm.messsageType == 1)) {
                        bitmap = imgSend1;
                    } else {
                        bitmap = noPressed;
                    }
                } else {
                    bitmap = imgSend1;
                }
            }
        }
        // The chunk comes from the decoded image, so each bubble drawable must be a nine-patch
        // resource.
        npImage = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
    }

    /**
     * 根据解析结果计算信息中各元素（文字、链接、图片、音频、表情）的位置并分别保存
     *
     * @param result    各段内容解析出的类型与位置
     * @param messages  原始信息
     * @param direction 方向:就是接收还是发送
     */
    private void initPosition(ArrayList<ArrayList<int[]>> result, String[] messages,
                              int direction) {
        ArrayList<String> notLink = new ArrayList<String>();
        ArrayList<String> phoneLink = new ArrayList<String>();
        ArrayList<String> httpLink = new ArrayList<String>();
        ArrayList<String> imageLink = new ArrayList<String>();
        ArrayList<String> audioLink = new ArrayList<String>();
        ArrayList<Integer> faceLink = new ArrayList<Integer>();
        giffaceLink = new ArrayList<String>();
        ArrayList<float[]> notLinkPositions = new ArrayList<float[]>();
        ArrayList<float[]> phoneLinkPositions = new ArrayList<float[]>();
        ArrayList<float[]> httpLinkPositions = new ArrayList<float[]>();
        ArrayList<float[]> imageLinkPositions = new ArrayList<float[]>();
        ArrayList<float[]> audioLinkPositions = new ArrayList<float[]>();
        ArrayList<float[]> faceLinkPositions = new ArrayList<float[]>();
        ArrayList<float[]> faceGifLinkPositions = new ArrayList<float[]>();

        // tempLength is the x within the current row, tempHeight the height of the latest element,
        // height the current row's baseline and tempWidth the widest row so far. The first
        // baseline sits one font height plus the bottom margin plus 2 px down.
        float tempLength = 0;
        float tempHeight = 0;
        float height = 0 + fontHeight + 2 + fontBottom;
        float tempWidth = 0;
        int rows;
        int tempRow = 0;
        int outIndex = -1;
        for (int i = 0; i < result.size(); i++) {
            // Offsetting by part index keeps row keys of phone and link pieces unique across
            // parts.
            rows = i * 1000000;
            ArrayList<int[]> tempAl = result.get(i);

            for (int j = 0; j < tempAl.size(); j++) {
                int[] tempData = tempAl.get(j);
                // A change of row index starts a new row: x returns to 0 and the baseline drops by
                // the last element's height.
                if (tempRow != tempData[3]) {
                    tempRow = tempData[3];
                    tempLength = 0;
                    height += tempHeight;
                }
                switch (tempData[2]) {
                    case TYPE_TEXT:
                        // Empty text segments, such as the tail after a trailing link, are skipped
                        // and take no width.
                        String temp = messages[i].substring(tempData[0], tempData[1]);
                        if (!temp.equals("")) {
                            notLink.add(temp);
                            float tt = paintBig.measureText(temp);
                            tempHeight = fontHeight;
                            notLinkPositions.add(new float[]{tempLength, tempLength + tt, height,
                                    tempHeight + height});
                            tempLength += tt;
                            if (tempWidth < tempLength) {
                                tempWidth = tempLength;
                            }
                        }
                        break;
                    case TYPE_PHONE:
                        temp = messages[i].substring(tempData[0], tempData[1]);
                        phoneLink.add(temp);
                        float tt1 = paintBig.measureText(temp);
                        tempHeight = fontHeight;
                        phoneLinkPositions.add(new float[]{tempLength, tempLength + tt1, height,
                                tempHeight + height, tempData[4] + rows});
                        tempLength += tt1;
                        if (tempWidth < tempLength) {
                            tempWidth = tempLength;
                        }
                        break;
                    case TYPE_HTTP:
                        temp = messages[i].substring(tempData[0], tempData[1]);
                        httpLink.add(temp);
                        float tt2 = paintBig.measureText(temp);
                        tempHeight = fontHeight;
                        httpLinkPositions.add(new float[]{tempLength, tempLength + tt2, height,
                                tempHeight + height, tempData[4] + rows});
                        tempLength += tt2;
                        if (tempWidth < tempLength) {
                            tempWidth = tempLength;
                        }
                        break;
                    // MMS audio is resolved to a file path. The button's top is the row's baseline
                    // minus the ascent, so it lines up with the top of the text.
                    case TYPE_AUDIO:
                        String s = DataProcess.getAudioPath(MessageView.ctt, messages[i]);
                        audioLink.add(s);
                        tempHeight = AUDIO_HEIGHT;
                        audioLinkPositions.add(new float[]{0, tempHeight, height
                                - fontAscent, height + AUDIO_HEIGHT - fontAscent});
                        tempLength = 0;
                        if (tempWidth < AUDIO_WIDTH) {
                            tempWidth = AUDIO_WIDTH;
                        }
                        break;
                    case TYPE_AUDIO_LOCAL:
                        audioLink.add(messages[i].substring(8));
                        tempHeight = AUDIO_HEIGHT;
                        audioLinkPositions.add(new float[]{0, tempHeight, height
                                - fontAscent, height + AUDIO_HEIGHT - fontAscent});
                        // A local audio part uses the next message part as its caption, drawn
                        // right of the button and aligned to its bottom, and skips it in the outer
                        // loop. An audio part sent alone is the last part and has an empty caption.
                        temp = i + 1 < messages.length ? messages[++i] : "";
                        notLink.add(temp);
                        tt1 = paintBig.measureText(temp);
                        tempLength = AUDIO_WIDTH;
                        // The caption baseline sits one font height above the button's bottom, so
                        // the text is bottom-aligned with the button.
                        notLinkPositions.add(new float[]{tempLength, tempLength + tt1, height
                                + AUDIO_HEIGHT - fontHeight, tempHeight + height});
                        tempLength += tt1;
                        if (tempWidth < tempLength) {
                            tempWidth = tempLength;
                        }
                        break;
                    case TYPE_IMAGE_LOCAL:
                        String bi = messages[i].substring(8);
                        Bitmap bt = getBitmap(bi);
                        if (bt != null) {
                            int bw = bt.getWidth();
                            int bh = bt.getHeight();
                            float ch;
                            Matrix m = new Matrix();
                            if (bw < bh) {
                                // The longer side is scaled to ten rows. With fontHeight 22, an
                                // 800x600 photo gives 220 / 800 = 0.275 and a 220x165 box.
                                ch = 10f * fontHeight / bh;
                            } else {
                                ch = 10f * fontHeight / bw;
                            }
                            m.postScale(ch, ch);
                            Bitmap bitmap = Bitmap.createBitmap(bt, 0, 0, bw, bh,
                                    m, true);
                            bt.recycle();
                            imageLink.add("lim:" + bi);
                            tempHeight = bitmap.getHeight() + 2;
                            imageLinkPositions.add(new float[]{0,
                                    bitmap.getWidth(), height - fontAscent + 1,
                                    height + tempHeight - fontAscent + 2, 1});
                            tempLength = 0;
                            if (tempWidth < bitmap.getWidth()) {
                                tempWidth = bitmap.getWidth();
                            }
                            bitmap.recycle();
                        }
                        break;
                    case TYPE_IMAGE_HTTP:
                        bi = messages[i].substring(7);
                        imageLink.add("him:" + bi);
                        tempHeight = imgDownload.getHeight();
                        int tempImgWidth = imgDownload.getWidth();
                        imageLinkPositions.add(new float[]{0, tempImgWidth, height
                                - fontAscent, height + tempHeight - fontAscent, 1});
                        tempLength = 0;
                        if (tempWidth < tempImgWidth) {
                            tempWidth = tempImgWidth;
                        }
                        break;
                    case TYPE_IMAGE_FTP:
                        bi = messages[i].substring(6);
                        imageLink.add("fim:" + bi);
                        tempHeight = imgDownload.getHeight();
                        tempImgWidth = imgDownload.getWidth();
                        imageLinkPositions.add(new float[]{0, tempImgWidth, height
                                - fontAscent, height + tempHeight - fontAscent, 1});
                        tempLength = 0;
                        if (tempWidth < tempImgWidth) {
                            tempWidth = tempImgWidth;
                        }
                        break;
                    case TYPE_VIDEO_LOCAL:
                        bi = messages[i].substring(8);
                        // A local video keeps a scaled thumbnail box. Its kind value of 2 makes
                        // drawText add the play overlay.
                        bt = DataProcess.createVideoThumbnail(MessageView.ctt, bi);
                        if (bt != null) {
                            int bw = bt.getWidth();
                            int bh = bt.getHeight();
                            float ch;
                            Matrix m = new Matrix();
                            if (bw < bh) {
                                ch = 10f * fontHeight / bh;
                            } else {
                                ch = 10f * fontHeight / bw;
                            }
                            m.postScale(ch, ch);
                            Bitmap bitmap = Bitmap.createBitmap(bt, 0, 0, bw, bh,
                                    m, true);
                            bt.recycle();
                            imageLink.add("liv:" + bi);
                            tempHeight = bitmap.getHeight() + 2;
                            imageLinkPositions.add(new float[]{0,
                                    bitmap.getWidth(), height - fontAscent + 1,
                                    height + tempHeight - fontAscent + 2, 2});
                            tempLength = 0;
                            if (tempWidth < bitmap.getWidth()) {
                                tempWidth = bitmap.getWidth();
                            }
                            bitmap.recycle();
                        }
                        break;
                    case TYPE_VIDEO:
                        // An MMS video part is sized from its thumbnail and stored with the "msv:"
                        // prefix that getClick uses to open it.
                        bt = DataProcess.getVideoThumbnail(MessageView.ctt, messages[i]);
                        if (bt != null) {
                            int bw = bt.getWidth();
                            int bh = bt.getHeight();
                            Matrix m = new Matrix();
                            float ch;
                            if (bw < bh) {
                                ch = 10f * fontHeight / bh;
                            } else {
                                ch = 10f * fontHeight / bw;
                            }
                            m.postScale(ch, ch);
                            Bitmap bitmap = Bitmap.createBitmap(bt, 0, 0, bw, bh, m, true);
                            bt.recycle();
                            imageLink.add("msv:" + messages[i]);
                            tempHeight = bitmap.getHeight() + 2;
                            imageLinkPositions.add(new float[]{0, bitmap.getWidth(), height - fontAscent + 1, height + tempHeight - fontAscent + 2, 2});
                            tempLength = 0;
                            if (tempWidth < bitmap.getWidth()) {
                                tempWidth = bitmap.getWidth();
                            }
                            bitmap.recycle();
                        }
                        break;
                    case TYPE_IMAGE:
                        // An MMS image part is stored with "mms:", so a tap opens the photo
                        // screen.
                        bt = DataProcess.getPartBitmap(MessageView.ctt, messages[i]);
                        if (bt != null) {
                            int bw = bt.getWidth();
                            int bh = bt.getHeight();
                            Matrix m = new Matrix();
                            float ch;
                            if (bw < bh) {
                                ch = 10f * fontHeight / bh;
                            } else {
                                ch = 10f * fontHeight / bw;
                            }
                            m.postScale(ch, ch);
                            Bitmap bitmap = Bitmap.createBitmap(bt, 0, 0, bw, bh, m, true);
                            bt.recycle();
                            imageLink.add("mms:" + messages[i]);
                            tempHeight = bitmap.getHeight() + 2;
                            imageLinkPositions.add(new float[]{0, bitmap.getWidth(), height - fontAscent + 1, height + tempHeight - fontAscent + 2, 1});
                            tempLength = 0;
                            if (tempWidth < bitmap.getWidth()) {
                                tempWidth = bitmap.getWidth();
                            }
                            bitmap.recycle();
                        }
                        break;
                    case TYPE_FACE:
                        temp = messages[i].substring(tempData[0], tempData[1]);
                        // The face takes the width of its four-character code. Its top sits one
                        // ascent plus bottom above the baseline, so the icon covers the text row.
                        faceLink.add(mv.getFaceR(temp));
                        float tt = paintBig.measureText(temp);
                        tempHeight = fontHeight;
                        faceLinkPositions.add(new float[]{tempLength, tempLength + tt, height
                                - fontAscent - fontBottom, tempHeight + height - fontAscent
                                - fontBottom});
                        tempLength += tt;
                        if (tempWidth < tempLength) {
                            tempWidth = tempLength;
                        }
                        break;
                    case TYPE_FACE_GIF://Gif 表情
                        // Drops "local:" and keeps "//path". The gifInfos lookups below strip two
                        // more characters to reach the file.
                        String path = messages[i].substring(6);
                        giffaceLink.add(path);
                        int gifwidth, gifheight;
                        // The GIF's size is cached by path in gifInfos. On a miss the file is
                        // decoded once to fill the cache, and drawText later relies on that entry
                        // being present.
                        if (myGIFHelp.gifInfos.containsKey(path.substring(2))) {
                            gifwidth = myGIFHelp.gifInfos.get(path.substring(2)).width;
                            gifheight = myGIFHelp.gifInfos.get(path.substring(2)).height;

                        } else {

                            try {
                                gifOpenHelper gHelper;
                                InputStream is = mv.zndxMessages.getContentResolver().openInputStream(Uri.fromFile(new File(path.substring(2))));
                                BufferedInputStream bis = new BufferedInputStream(is);
                                gHelper = new gifOpenHelper();
                                gHelper.read(bis);
                                Bitmap btmp = gHelper.getFrameOut(0);
                                // The size record is an inner class of the helper owned by
                                // mv.zndxMessages, so it must be created through that instance.
                                myGIFHelp.gifInfo mgifInfo = mv.zndxMessages.gifhelp.new gifInfo();
                                mgifInfo.count = gHelper.getFrameCount();
                                mgifInfo.height = gHelper.getHeight();
                                mgifInfo.width = gHelper.getWidth();
                                myGIFHelp.gifInfos.put(path.substring(2), mgifInfo);
                                try {
                                    is.close();
                                    bis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (btmp != null && btmp.isRecycled()) {
                                    btmp.recycle();
                                }
                                gHelper.clear();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // A missing GIF file is left out, as a missing local image is.
                                giffaceLink.remove(giffaceLink.size() - 1);
                                // Leaves only the switch, so the height check below still runs for
                                // this part.
                                break;
                            }
                            gifwidth = myGIFHelp.gifInfos.get(path.substring(2)).width;
                            gifheight = myGIFHelp.gifInfos.get(path.substring(2)).height;
                        }
                        tempHeight = gifheight + 2;
                        faceGifLinkPositions.add(new float[]{0, gifwidth, height - fontAscent + 1, height + tempHeight - fontAscent + 2, 1});
                        tempLength = 0;
                        if (tempWidth < gifwidth) {
                            tempWidth = gifwidth;
                        }
                        break;
                }
                // Outside full screen, a message with attachments stops growing past 15 rows. With
                // fontHeight 22 that is 330 px, and the cut falls at the element that crosses it.
                if (!isFullScreen && smimm.hasAttachment && (height + tempHeight > (fontHeight
                        * (maxLine)))) {
                    isLarge = true;
                    outIndex = j;
                    break;
                }
            }
            // Each part ends its last row, so the next part starts on a new row.
            height += tempHeight;
            if (isLarge) {
                // The prompt is added only when something was actually left out. If the cut fell
                // on the last segment of the last part, isMore stays false.
                if (outIndex != (tempAl.size() - 1) || i != result.size() - 1) {
                    isMore = true;
                    String text = "点击查看更多.....";
                    notLink.add(text);
                    notLinkPositions.add(new float[]{0, paintBig.measureText(text), height,
                            fontHeight + height});
                    height += fontHeight;
                } else {
                    isMore = false;
                }
                break;
            }
        }
        // No element of any kind was laid out, so a placeholder line is shown and flagged for the
        // small paint.
        if (notLinkPositions.size() == 0 && phoneLinkPositions.size() == 0
                && httpLinkPositions.size() == 0 && imageLinkPositions.size() == 0
                && audioLinkPositions.size() == 0 && faceLinkPositions.size() == 0 && faceGifLinkPositions.size() == 0) {
            isNull = true;
            String text = "无信息内容";
            tempWidth = paintBig.measureText(text);
            notLink.add(text);
            notLinkPositions.add(new float[]{0, tempWidth, height, fontHeight + height});
            height += fontHeight;
        }
        // Adds the bubble's horizontal padding to the widest row.
        tempWidth += EIGHT + SIXTEEN;
        backgroundPosition = new int[3];
        // Bottom edge of the bubble: the final baseline less the font's bottom margin.
        backgroundPosition[2] = (int) (height - fontBottom);
        float space;
        // space is the horizontal shift added to every left and right edge below. Full screen
        // spans the screen with a 6 px inset.
        if (isFullScreen) {
            backgroundPosition[0] = 0;
            backgroundPosition[1] = screenWidth;
            space = 6;
        } else {
            String[] contents = smimm.content[0].split("\\[tymx.zndx]");
            int size = contents.length;
            // A friend card's bubble takes the card's own size, and its images are not shifted.
            if (contents[size - 1].startsWith("Friend:")) {
                backgroundPosition[0] = 0;
                backgroundPosition[1] = view_size[0];
                backgroundPosition[2] = view_size[1];
                space = 0;
            } else {
                // Received bubbles are anchored at the left edge. Their content and timestamp
                // start SIXTEEN in.
                if (direction == 1) {
                    backgroundPosition[0] = 0;
                    backgroundPosition[1] = (int) tempWidth;
                    space = SIXTEEN;
                    timeZoneLeft = (int) SIXTEEN;
                } else {
                    // Sent bubbles are anchored right. With a 720 px screen and 300 px width the
                    // bubble spans 420 to 720, and content shifts by 720 - 300 + EIGHT.
                    backgroundPosition[0] = screenWidth - (int) tempWidth;
                    backgroundPosition[1] = screenWidth;
                    statusPosition = new int[2];
                    // The status label sits two SIXTEENs left of the bubble, near half its height.
                    statusPosition[0] = backgroundPosition[0] - (int) (2 * SIXTEEN);
                    statusPosition[1] = (backgroundPosition[2] >> 1) + fontBottom;
                    space = screenWidth - tempWidth + EIGHT;
                    Rect textBounds = new Rect();
                    paintSmall.getTextBounds(smimm.datetamp, 0,
                            smimm.datetamp.length(), textBounds);
                    // The timestamp is right-aligned inside the bubble with a SIXTEEN margin,
                    // using its measured text bounds.
                    timeZoneLeft = (int) (backgroundPosition[1] - SIXTEEN - textBounds.right);
                }
            }
        }
        // Lists become the arrays drawText and getClick read. Each left and right edge gets the
        // shift computed above.
        if (notLink.size() > 0) {
            txts = notLink.toArray(new String[notLink.size()]);
            txtPositions = notLinkPositions.toArray(new float[notLinkPositions.size()][4]);
            for (int i = 0; i < txtPositions.length; i++) {
                txtPositions[i][0] += space;
                txtPositions[i][1] += space;
            }
        }
        if (phoneLink.size() > 0) {
            phones = phoneLink.toArray(new String[phoneLink.size()]);
            phonePositions = phoneLinkPositions.toArray(new float[phoneLinkPositions.size()][5]);
            for (int i = 0; i < phonePositions.length; i++) {
                phonePositions[i][0] += space;
                phonePositions[i][1] += space;
            }

        }
        if (httpLink.size() > 0) {
            https = httpLink.toArray(new String[httpLink.size()]);
            httpPositions = httpLinkPositions.toArray(new float[httpLinkPositions.size()][5]);
            for (int i = 0; i < httpPositions.length; i++) {
                httpPositions[i][0] += space;
                httpPositions[i][1] += space;
            }

        }
        // Friend-card images stay at their card-relative positions so the button rectangles still
        // line up.
        if (imageLink.size() > 0) {
            imgs = imageLink.toArray(new String[imageLink.size()]);
            imgPositions = imageLinkPositions.toArray(new float[imageLinkPositions.size()][5]);
            String[] contents = smimm.content[0].split("\\[tymx.zndx]");
            int size = contents.length;
            if (!contents[size - 1].startsWith("Friend:")) {
                for (int i = 0; i < imgPositions.length; i++) {
                    imgPositions[i][0] += space;
                    imgPositions[i][1] += space;
                }
            }
        }
        // Each GIF gets an empty frame list and a set flag. Frames are loaded later by drawText.
        if (giffaceLink.size() > 0) {
            gifs = giffaceLink.toArray(new String[giffaceLink.size()]);
            gif_bitmap_list = new ArrayList<ArrayList<Bitmap>>();
            first_gif_bitmap_list = new HashMap<String, Bitmap>();
            Gifrecycled = new boolean[gifs.length];
            for (int i = 0; i < gifs.length; i++) {
                ArrayList<Bitmap> bitmap_list = new ArrayList<Bitmap>();
                gif_bitmap_list.add(bitmap_list);
                Gifrecycled[i] = true;
            }
            gifPositions = faceGifLinkPositions.toArray(new float[faceGifLinkPositions.size()][5]);
            String[] contents = smimm.content[0].split("\\[tymx.zndx]");
            int size = contents.length;
            if (!contents[size - 1].startsWith("Friend:")) {
                for (int i = 0; i < gifPositions.length; i++) {
                    gifPositions[i][0] += space;
                    gifPositions[i][1] += space;
                }
            }
        }
        if (audioLink.size() > 0) {
            audios = audioLink.toArray(new String[audioLink.size()]);
            audioPositions = audioLinkPositions.toArray(new float[audioLinkPositions.size()][4]);
            audioStatus = new int[audioLink.size()];
            for (int i = 0; i < audioPositions.length; i++) {
                // Every audio button starts in the play state.
                audioStatus[i] = AUDIO_PLAY;
                audioPositions[i][0] += space;
                audioPositions[i][1] += space;
            }
        }
        if (faceLinkPositions.size() > 0) {
            faces = new int[faceLink.size()];
            for (int i = 0; i < faces.length; i++) {
                faces[i] = faceLink.get(i);
            }
            facePositions = faceLinkPositions.toArray(new float[faceLinkPositions.size()][4]);
            for (int i = 0; i < faces.length; i++) {
                facePositions[i][0] += space;
                facePositions[i][1] += space;
            }
        }
        // Overrides the label chosen by setStatus. Ids below 100000000 show index 5, or 6 with
        // attachments. Ids of at least 200000000 with message type 0 or 1 do the same.
        if (smimm.messageId < 100000000) {
            showStatus = 5;
            if (smimm.hasAttachment)
                showStatus = 6;
        } else {
            if (smimm.messageId >= 200000000
                    && (smimm.messsageType == 0
                    || smimm.messsageType == 1)) {
                showStatus = 5;
                if (smimm.hasAttachment) {
                    showStatus = 6;
                }
            }
        }
    }

    /**
     * 好友推荐信息生成对应图片并记录按钮位置，否则从文件解码图片
     */
    private Bitmap getBitmap(String uri) {
        // For friend-card strings, one or two empty button rectangles are added first.
        // MessageView.getBitmapFromMessage fills them and view_size while drawing the card.
        String[] message;
        Bitmap pic = null;
        if (uri.contains("[tymx.zndx]")) {
            message = uri.split("\\[tymx.zndx]");
            int size = message.length;

            if (message[size - 1].startsWith("Friend:0")) {
                button_position.add(new int[4]);
                return MessageView.getBitmapFromMessage(uri, button_position, view_size);
            } else if (message[size - 1].startsWith("Friend:1")) {
                button_position.add(new int[4]);
                button_position.add(new int[4]);
                return MessageView.getBitmapFromMessage(uri, button_position, view_size);
            } else if (message[size - 1].startsWith("Friend:2")) {
                button_position.add(new int[4]);
                return MessageView.getBitmapFromMessage(uri, button_position, view_size);
            }
        }
        // Any other string is a file path. A missing or undecodable file returns null, and the
        // caller then leaves the image out of the layout.
        File file = new File(uri);
        try {
            pic = BitmapFactory.decodeStream(MessageView.ctt.getContentResolver().openInputStream(
                    Uri.fromFile(file)), null, null);
        } catch (FileNotFoundException e) {
        } catch (RuntimeException e) {

        }
        return pic;
    }

    /**
     * 判断各个单项的字符串的类别
     */
    private ArrayList<int[]> decideInputType(String str) {
        // Returns segments {start, end, kind, lineIndex, segmentIndex}. Each segment lies within
        // one wrapped line and within one text, face, phone, link or linefeed run.
        final char[] chars = str.toCharArray();

        // An empty string yields one zero-length text segment on row 0. initPosition skips it
        // because it is empty.
        if (chars.length > 0) {
            ArrayList<int[]> position = new ArrayList<int[]>();
            // Parallel lists of line starts and ends. Every line break or wrap closes one line and
            // opens the next.
            ArrayList<Integer> begins = new ArrayList<Integer>();
            ArrayList<Integer> ends = new ArrayList<Integer>();
            int charwidth = 0;
            begins.add(0);
            // Indices of characters that can belong to a phone number or URL. Consecutive indices
            // are grouped into runs below.
            ArrayList<Integer> link = new ArrayList<Integer>();
            for (int i = 0; i < chars.length; i++) {
                boolean maybeFace = false;
                if (isLink(chars[i])) {
                    link.add(i);
                } else if (isFaceStart(chars[i])) {
                    int index = i + 4;
                    if (index <= chars.length && isFace(str.substring(i, index))) {
                        position.add(new int[]{i, index, TYPE_FACE});
                        maybeFace = true;
                    }
                } else if (chars[i] == '\r') {
                    if (i + 1 < chars.length) {
                        if (chars[i + 1] == '\n') {
                            position.add(new int[]{i, i + 2, TYPE_LINEFEED});
                            ends.add(i);
                            begins.add(i + 2);
                            ++i;
                        } else {
                            position.add(new int[]{i, i + 1, TYPE_LINEFEED});
                            ends.add(i);
                            begins.add(i + 1);
                        }
                    }
                    charwidth = 0;
                } else if (chars[i] == '\n') {
                    position.add(new int[]{i, i + 1, TYPE_LINEFEED});
                    ends.add(i);
                    begins.add(i + 1);
                    charwidth = 0;
                }
                // Widths accumulate per character. The line wraps before character i once the
                // total passes width minus the reserve: with width 480 and a 16 px reserve, at 465
                // px. The wrapped character starts the new line with a count of 0.
                charwidth += StringUtil.getCharWidth(chars[i], paintBig); //累计当前行的宽度
                if (maybeFace) {
                    if (charwidth > width - face_width) {
                        ends.add(i);
                        begins.add(i);
                        charwidth = 0;
                    }
                } else {
                    if (charwidth > width - chinese_width) {
                        ends.add(i);
                        begins.add(i);
                        charwidth = 0;
                    }
                }
            }
            // Closes the last line at the end of the string.
            ends.add(chars.length);
            {
                int linkIndex = 0;
                int linkend = link.size() - 1;
                int lastIndex;
                int tempLinkIndex;
                for (int i = 1; i < link.size(); i++) {
                    lastIndex = link.get(i - 1) + 1;
                    if (link.get(i) > lastIndex) {
                        tempLinkIndex = link.get(linkIndex);
                        String linkStr = str.substring(tempLinkIndex, lastIndex);
                        if (isPhone(linkStr)) {
                            position.add(new int[]{tempLinkIndex, lastIndex, TYPE_PHONE});
                        } else {
                            int middleIndex = hasHttp(linkStr);
                            if (middleIndex >= 0) {
                                if (isHttp(linkStr.substring(middleIndex))) {
                                    position.add(new int[]{tempLinkIndex + middleIndex,
                                            lastIndex, TYPE_HTTP});
                                }
                                if (middleIndex > 0) {
                                    if (isPhone(linkStr.substring(0, middleIndex))) {
                                        position.add(new int[]{tempLinkIndex,
                                                tempLinkIndex + middleIndex, TYPE_PHONE});
                                    }
                                }
                            } else if (isHttp(linkStr)) {
                                position.add(new int[]{tempLinkIndex, lastIndex, TYPE_HTTP});
                            }
                        }
                        linkIndex = i;
                    } else {
                        if (i == linkend) {
                            tempLinkIndex = link.get(linkIndex);
                            String linkStr = str.substring(tempLinkIndex, link
                                    .get(i) + 1);
                            if (isPhone(linkStr)) {
                                position.add(new int[]{tempLinkIndex, link.get(i) + 1, TYPE_PHONE});
                            } else {
                                int middleIndex = hasHttp(linkStr);
                                if (middleIndex >= 0) {
                                    if (isHttp(linkStr.substring(middleIndex))) {
                                        position.add(new int[]{tempLinkIndex + middleIndex,
                                                link.get(i) + 1, TYPE_HTTP});
                                    }
                                    if (middleIndex > 0) {
                                        if (isPhone(linkStr.substring(0, middleIndex))) {
                                            position.add(new int[]{tempLinkIndex,
                                                    tempLinkIndex + middleIndex, TYPE_PHONE});
                                        }
                                    }
                                } else if (isHttp(linkStr)) {
                                    position.add(new int[]{tempLinkIndex, link.get(i) + 1, TYPE_HTTP});
                                }
                            }
                        }
                    }
                }
            }
            {
                // Bubble sort by start offset, so the gap filling below can walk the segments left
                // to right.
                int[][] positions = position.toArray(new int[position.size()][]);
                for (int i = 0; i < positions.length - 1; i++) {
                    for (int j = 0; j < positions.length - i - 1; j++) {
                        if (positions[j][0] > positions[j + 1][0]) {
                            int[] temp = positions[j];
                            positions[j] = positions[j + 1];
                            positions[j + 1] = temp;
                        }
                    }
                }
                ArrayList<int[]> pos = new ArrayList<int[]>();
                int start = 0;
                if (positions.length == 0) {
                    pos.add(new int[]{0, chars.length, TYPE_TEXT});
                } else {
                    // Gaps between special segments become text. A tail text segment is added
                    // after the last one, and it is empty when that segment reaches the end.
                    for (int i = 0; i < positions.length; i++) {
                        int[] tempPosition = positions[i];
                        if (start < tempPosition[0]) {
                            pos.add(new int[]{start, tempPosition[0], TYPE_TEXT});
                        }
                        pos.add(tempPosition);
                        start = tempPosition[1];
                        if (i == positions.length - 1) {
                            if (positions[positions.length - 1][1] <= chars.length) {
                                pos.add(new int[]{positions[positions.length - 1][1], chars.length, TYPE_TEXT});
                            }
                        }
                    }
                }
                positions = null;

                // Walks lines and segments together and emits their intersections. Text 0..30 over
                // lines [0,20) and [20,30) gives {0,20,TEXT,0,0} and {20,30,TEXT,1,0}. The last
                // value stays the same for both pieces, which initPosition turns into the row key.
                ArrayList<int[]> al = new ArrayList<int[]>();
                int index = 0, indexData = 0;

                if (pos.size() > 0) {
                    while (true) {
                        int begin = begins.get(index), end = ends.get(index);
                        int[] da = pos.get(indexData);
                        int beginData = da[0], endData = da[1];
                        if (end < endData) {
                            if (begin > beginData) {
                                al.add(new int[]{begin, end, da[2], index, indexData});
                            } else {
                                al.add(new int[]{beginData, end, da[2], index, indexData});
                            }
                            index++;
                        } else if (end > endData) {
                            if (begin > beginData) {
                                al.add(new int[]{begin, endData, da[2], index, indexData});
                            } else {
                                al.add(new int[]{beginData, endData, da[2], index, indexData});
                            }
                            indexData++;
                        } else {
                            if (begin > beginData) {
                                al.add(new int[]{begin, endData, da[2], index, indexData});
                            } else {
                                al.add(new int[]{beginData, endData, da[2], index, indexData});
                            }
                            index++;
                            indexData++;
                        }
                        if (indexData >= pos.size() || index >= begins.size()) {
                            break;
                        }
                    }
                }
                return al;
            }
        } else {
            ArrayList<int[]> al = new ArrayList<int[]>();
            int[] info = new int[5];
            info[2] = TYPE_TEXT;
            al.add(info);
            return al;
        }
    }

    /**
     * Characters allowed inside phone and URL runs: letters, digits and common URL punctuation.
     * Ordinary words also form runs, and classification later ignores them.
     */
    private boolean isLink(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
                || c == '%' || c == '-' || c == '+' || c == '&' || c == '/' || c == '.'
                || c == ':' || c == '?' || c == '=' || c == '@';
    }

    private boolean isFaceStart(char c) {
        return (c == '[');
    }

    /**
     * Shows pressed feedback. On a friend card, a hit button is redrawn in its pressed state (0 or
     * 1) and only that area is invalidated. Elsewhere the bubble switches to its pressed
     * nine-patch.
     */
    public void press(float x, float y) {
        x -= this.x;
        isPressed = true;
        String[] contents = smimm.content[0].split("\\[tymx.zndx]");
        int size = contents.length;
        if (contents[size - 1].startsWith("Friend:0") || contents[size - 1].startsWith("Friend:2")) {
            if (x >= button_position.get(0)[0] - 10 && x <= button_position.get(0)[2] + 10
                    && y >= button_position.get(0)[1] - 10 && y <= button_position.get(0)[3] + 10) {
                if (bitmaps != null) {
                    if (bitmaps[0] != null) {
                        if (!bitmaps[0].isRecycled())
                            bitmaps[0].recycle();
                        bitmaps[0] = null;
                    }
                    bitmaps[0] = mv.getFriendRecommendClickBitmap(smimm.content[0], 0);
                    mv.postInvalidate(rect.left + button_position.get(0)[0], rect.top
                            + button_position.get(0)[1], rect.left + button_position.get(0)[0]
                            + button_position.get(0)[2], rect.top + button_position.get(0)[1]
                            + button_position.get(0)[3]);
                }
            } else {
                setNinePatch();
            }
        } else if (contents[size - 1].startsWith("Friend:1")) {
            int i = 0;
            for (i = 0; i < button_position.size(); i++) {
                if (x >= button_position.get(i)[0] - 10 && x <= button_position.get(i)[2] + 10
                        && y >= button_position.get(i)[1] - 10 && y <= button_position.get(i)[3] + 10) {
                    if (i == 0) {
                        if (bitmaps != null) {
                            if (bitmaps[0] != null) {
                                if (!bitmaps[0].isRecycled())
                                    bitmaps[0].recycle();
                                bitmaps[0] = null;
                            }
                            bitmaps[0] = mv.getFriendRecommendClickBitmap(smimm.content[0], 0);
                            mv.postInvalidate(rect.left + button_position.get(0)[0], rect.top
                                    + button_position.get(0)[1], rect.left + button_position.get(0)[0]
                                    + button_position.get(0)[2], rect.top + button_position.get(0)[1]
                                    + button_position.get(0)[3]);
                        }
                    } else {
                        if (bitmaps != null) {
                            if (bitmaps[0] != null) {
                                if (!bitmaps[0].isRecycled())
                                    bitmaps[0].recycle();
                                bitmaps[0] = null;
                            }
                            bitmaps[0] = mv.getFriendRecommendClickBitmap(smimm.content[0], 1);
                            mv.postInvalidate(rect.left + button_position.get(1)[0], rect.top
                                    + button_position.get(1)[1], rect.left + button_position.get(1)[0]
                                    + button_position.get(0)[2], rect.top + button_position.get(1)[1]
                                    + button_position.get(0)[3]);
                        }
                    }
                    break;
                }
            }
            if (i == button_position.size()) {
                setNinePatch();
            }
        } else {
            setNinePatch();
        }
        return;
    }

    /**
     * Undoes an unfinished audio press, redraws a friend card unpressed, and restores the normal
     * bubble. getClick calls it after handling a tap.
     */
    public void release() {
        isPressed = false;
        if (audioPressItem != -1) {
            audioStatus[audioPressItem]--;
            audioPressItem = -1;
        }
        String[] contents = smimm.content[0].split("\\[tymx.zndx]");
        int size = contents.length;
        if (contents[size - 1].startsWith("Friend:0") || contents[size - 1].startsWith("Friend:2")) {
            if (bitmaps != null) {
                if (bitmaps[0] != null) {
                    if (!bitmaps[0].isRecycled())
                        bitmaps[0].recycle();
                    bitmaps[0] = null;
                }
                bitmaps[0] = mv.getFriendRecommendClickBitmap(smimm.content[0], -1);
                mv.postInvalidate(rect.left + button_position.get(0)[0], rect.top
                        + button_position.get(0)[1], rect.left + button_position.get(0)[0]
                        + button_position.get(0)[2], rect.top + button_position.get(0)[1]
                        + button_position.get(0)[3]);
            }
        } else if (contents[size - 1].startsWith("Friend:1")) {
            if (bitmaps != null) {
                if (bitmaps[0] != null) {
                    if (!bitmaps[0].isRecycled())
                        bitmaps[0].recycle();
                    bitmaps[0] = null;
                }
                bitmaps[0] = mv.getFriendRecommendClickBitmap(smimm.content[0], -1);
                mv.postInvalidate(rect.left + button_position.get(0)[0], rect.top
                        + button_position.get(0)[1], rect.left + button_position.get(1)[0]
                        + button_position.get(1)[2], rect.top + button_position.get(1)[1]
                        + button_position.get(1)[3]);
            }
        }
        setNinePatch();
    }

    /**
     * Allocates bitmap slots and requests images from mv. Http and ftp images get the shared
     * download icon instead, and the rest arrive through setBitmap. Full screen skips the willShow
     * flag but still allocates only while bitmaps is null.
     */
    public void willShow() {
        if (isFullScreen) {
            if (bitmaps == null && imgs != null) {
                bitmaps = new Bitmap[imgs.length];
                for (int i = 0; i < imgs.length; i++) {
                    if (imgs[i].startsWith("him:") || imgs[i].startsWith("fim:")) {
                        bitmaps[i] = imgDownload;
                    } else {
                        mv.willShowRequest(smimm.messageId, i, imgs[i], isFullScreen);
                    }
                }
            }
            if (facesBitmaps == null && faces != null) {
                facesBitmaps = new Bitmap[faces.length];
                for (int i = 0; i < faces.length; i++) {
                    facesBitmaps[i] = mv.getFaceBitmap(faces[i]);
                }
            }

        } else {
            if (!willShow) {
                willShow = true;
                if (bitmaps == null && imgs != null) {
                    bitmaps = new Bitmap[imgs.length];
                    for (int i = 0; i < imgs.length; i++) {
                        if (imgs[i].startsWith("him:") || imgs[i].startsWith("fim:")) { //这里只不过判断了him或者fim开头的
                            bitmaps[i] = imgDownload;
                        } else {
                            mv.willShowRequest(smimm.messageId, i, imgs[i], isFullScreen);
                        }
                    }
                }
                if (facesBitmaps == null && faces != null) {
                    facesBitmaps = new Bitmap[faces.length];
                    for (int i = 0; i < faces.length; i++) {
                        facesBitmaps[i] = mv.getFaceBitmap(faces[i]);
                    }
                }

            }
        }
    }

    /**
     * Keeps only the first delivery into an empty slot. A late bitmap, such as one arriving after
     * noShow cleared the slots, is recycled instead.
     */
    public void setBitmap(int i, Bitmap bitmap) {
        if (bitmaps != null && bitmaps[i] == null) {
            bitmaps[i] = bitmap;
        } else {
            bitmap.recycle();
        }
    }

    /**
     * A null last slot means a request is still pending, so it is cancelled. All display bitmaps
     * except the shared download icons are then recycled.
     */
    public void noShow() {
        if (willShow) {
            willShow = false;
            if (bitmaps != null) {
                if (bitmaps[bitmaps.length - 1] == null) {
                    mv.cancelShowRequest(smimm.messageId);
                }
                for (int i = 0; i < bitmaps.length; i++) {
                    if (bitmaps[i] != null) {
                        if (bitmaps[i] != imgDownload && bitmaps[i] != imgDownloading)
                            bitmaps[i].recycle();
                        bitmaps[i] = null;
                    }
                }
                bitmaps = null;
            }
            if (facesBitmaps != null) {
                for (int i = 0; i < facesBitmaps.length; i++) {
                    if (facesBitmaps[i] != null) {
                        facesBitmaps[i].recycle();
                        facesBitmaps[i] = null;
                    }
                }
                facesBitmaps = null;
            }
        }
    }

    /**
     * A stored status of 5 is never replaced. Each status picks a label index and a sent-bubble
     * image. Status 7 also asks the message service, with action code 25, to handle this message
     * each time it is set.
     */
    public void setStatus(int status) {
        if (smimm.messageStatus != status && smimm.messageStatus != 5) {
            smimm.messageStatus = status;
        }
        switch (smimm.messageStatus) {
            case 2:
                showStatus = 1;
                noPressed = imgSend2;
                break;
            case 3:
                showStatus = 2;
                noPressed = imgSend3;
                break;
            case 4:
                showStatus = 3;
                noPressed = imgSend4;
                break;
            case 5:
                showStatus = 4;
                noPressed = imgSend5;
                break;
            case 7:
                showStatus = 0;
                noPressed = imgSend6;
                Intent intent = new Intent(MessageView.ctt, ZndxMessageService.class);
                intent.putExtra("zndx.from", 25);
                Bundle bundle = new Bundle();
                bundle.putInt("messageId", smimm.messageId);
                intent.putExtras(bundle);
                MessageView.ctt.startService(intent);
                break;
            case 8:
                showStatus = 7;
                noPressed = imgSend6;
                break;
            default:
                showStatus = 0;
                noPressed = imgSend6;
        }
        setNinePatch();
    }

    /**
     * Returns one of four codes from direction and whether the id is above 100000000. The caller
     * uses it to pick the long-press menu.
     */
    public int longClick() {
        if (smimm.direction == 1) {
            if (smimm.messageId > 100000000) {
                return 11;
            } else {
                return 13;
            }
        } else {
            if (smimm.messageId > 100000000) {
                return 10;
            } else {
                return 12;
            }
        }
    }

    /**
     * Drops the eleven-character "[zndx.copy]" marker that getMessages adds to attachment
     * messages.
     */
    public String getText() {
        String text = getMessages();
        if (text.startsWith("[zndx.copy]")) {
            text = text.substring(11);
        }
        return text;
    }

    public String getPhone() {
        return smimm.contactAddress;
    }

    public String getMessages() {
        String text;
        if (!smimm.hasAttachment) {
            text = smimm.content[0];
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("[zndx.copy]");
            if (smimm.messageId < 100000000) {
                for (int i = 0; i < smimm.content.length; i++) {
                    switch (smimm.contentType[i]) {
                        case 0:
                            sb.append(smimm.content[i]);
                            break;
                        case 1:
                            sb.append("[tymx.zndx]img:local://");
                            sb.append(DataProcess.getImagePath(MessageView.ctt,
                                    smimm.content[i]));
                            sb.append("[tymx.zndx]");
                            break;
                        case 2:
                            sb.append("[tymx.zndx]audio:local://");
                            sb.append(DataProcess.getAudioPath(MessageView.ctt,
                                    smimm.content[i]));
                            sb.append("[tymx.zndx]");
                            break;
                        case 3:
                            sb.append("[tymx.zndx]video:local://");
                            sb.append(DataProcess.getVideoPath(MessageView.ctt, smimm.content[i]));
                            sb.append("[tymx.zndx]");
                            break;
                        case 131:
                            sb.append("[tymx.zndx]img:local://");
                            sb.append(smimm.content[i]);
                            sb.append("[tymx.zndx]");
                            break;
                        case 230:
                            sb.append("[tymx.zndx]audio:local://");
                            sb.append(smimm.content[i]);
                            sb.append("[tymx.zndx]");
                            break;
                        case 330:
                            sb.append("[tymx.zndx]video:local://");
                            sb.append(smimm.content[i]);
                            sb.append("[tymx.zndx]");
                            break;
                    }
                }
            } else {
                sb.append(smimm.content[0]);
            }
            text = sb.toString();
        }
        return text;
    }

    public SmsMmsIMMessage getSmimm() {
        return smimm;
    }

    private boolean isHttp(String http) {
        return http.startsWith("http://") || http.contains(".com")
                || http.contains(".cn") || http.contains(".net");
    }

    private int hasHttp(String http) {
        int index = http.indexOf("http://");
        if (index >= 0) {
            return index;
        }
        index = http.indexOf("www.");
        return index;
    }

    /**
     * Accepts 5 to 14 characters of digits and hyphens, then leaves the final check to
     * PhoneNumberUtils.isGlobalPhoneNumber.
     */
    private boolean isPhone(String phone) {
        if (phone.length() < 15 && phone.length() > 4) {
            for (int i = 0; i < phone.length(); i++) {
                if (notNumber(phone.charAt(i))) {
                    return false;
                }
            }
            return PhoneNumberUtils.isGlobalPhoneNumber(phone);
        } else {
            return false;
        }
    }

    private boolean notNumber(char c) {
        return !((c >= '0' && c <= '9') || c == '-');
    }

    /**
     * Compiles the face pattern on every call. It matches only the full four-character string.
     */
    private boolean isFace(String s) {
        Pattern pattern = Pattern.compile(FACEEXPRESSION);
        Matcher matcher = pattern.matcher(s);
        return matcher.matches();
    }

    /**
     * Drops this bubble's layout and bitmaps, but never recycles the shared download icons.
     * Clearing the static first-frame list affects every bubble; drawgifFirst reloads any cached
     * frame it finds recycled.
     */
    public void releaseRam() {
        txts = null;
        phones = null;
        https = null;
        imgs = null;
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.length; i++) {
                if (bitmaps[i] != null) {
                    if (!bitmaps[i].isRecycled() && bitmaps[i] != imgDownload && bitmaps[i] != imgDownloading)
                        bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }
        bitmaps = null;
        audios = null;
        faces = null;
        facesBitmaps = null;
        audioStatus = null;
        txtPositions = null;
        phonePositions = null;
        httpPositions = null;
        imgPositions = null;
        audioPositions = null;
        facePositions = null;
        statusPosition = null;
        backgroundPosition = null;
        smimm = null;
        npImage = null;
        rect = null;
        noPressed = null;
        operatePhoneNumber = null;
        if (button_position != null) {
            button_position.clear();
        }
        button_position = null;
        view_size = null;
        giffaceLink.clear();
        giffaceLink = null;
        gifs = null;
        if (gif_bitmap_list != null && gif_bitmap_list.size() > 0) {
            for (int i = 0; i < gif_bitmap_list.size(); i++) {
                for (int j = 0; j < gif_bitmap_list.get(i).size(); j++) {
                    if (gif_bitmap_list.get(i).get(j) != null && !gif_bitmap_list.get(i).get(j).isRecycled()) {
                        gif_bitmap_list.get(i).get(j).recycle();
                    }
                }
            }
        }
        gif_bitmap_list = null;
        if (total_gif_bitmap_first_list != null && total_gif_bitmap_first_list.size() > 0) {
            for (int i = 0; i < total_gif_bitmap_first_list.size(); i++) {
                Bitmap bit = total_gif_bitmap_first_list.get(i);
                if (bit != null && !bit.isRecycled()) {
                    bit.recycle();
                }
            }
            total_gif_bitmap_first_list.clear();
        }
    }

    /**
     * Item order follows R.array.add_contact: 0 inserts a new contact and 1 inserts or edits an
     * existing one. Both prefill the tapped number.
     */
    DialogInterface.OnClickListener addContactClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            Intent intent = null;
            switch (id) {
                case 0:
                    intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                    break;
                case 1:
                    intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, Contacts.CONTENT_URI);
                    intent.setType(Contacts.CONTENT_ITEM_TYPE);
                    break;
            }

            intent.putExtra(ContactsContract.Intents.Insert.PHONE, operatePhoneNumber);
            MessageView.ctt.startActivity(intent);
        }
    };
    /**
     * Item 0 opens a new message addressed as "name&number&0" and item 1 places a call. Item 2
     * exists only in PHONE_1 and opens the add-contact menu.
     */
    private DialogInterface.OnClickListener phoneClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            switch (id) {
                case 0:
                    Intent intent = new Intent(MessageView.ctt, ZndxNewMessage.class);
                    intent.putExtra("flag", 1);
                    intent.putExtra("num2NewMsg", mv.getContactsName(operatePhoneNumber) + "&" + operatePhoneNumber + "&0");
                    MessageView.ctt.startActivity(intent);
                    break;
                case 1:
                    Uri uri = Uri.parse("tel:" + operatePhoneNumber);
                    intent = new Intent(Intent.ACTION_CALL, uri);
                    MessageView.ctt.startActivity(intent);
                    break;
                case 2:
                    AlertDialog.Builder addcontactbuilder = new AlertDialog.Builder(MessageView.ctt);
                    addcontactbuilder.setTitle(operatePhoneNumber);
                    addcontactbuilder.setItems(R.array.add_contact,
                            addContactClick);
                    addcontactbuilder.create();
                    addcontactbuilder.show();
                    break;
            }
        }

    };

}
