/*
 * Shows a payment prompt on a fixed 240x320 canvas and, once the player confirms, sends a text
 * message whose content encodes the chosen paid item, then applies that item's effect to shared
 * GameCanvas state. keyPressed reads subStep and then screenState to decide whether to move the
 * menu cursor, call sendPayment, or switch to exit state 40; sendPayment sends synchronously and
 * records the outcome in sendStatus. paint both draws and advances the flow: in state 50 it turns
 * sendStatus into state 30 or 20, and states 30 and 40 apply their effects before handing the
 * display back to the game canvas. The record store "charge" holds stage, money and bonus as three
 * ints; the constructor loads or creates it, and saveStage rewrites it after a purchase.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 发短信确认画面
 *
 * 处理付费功能（保存进度、原地复活、购买商品）。
 *
 * <h3>子步骤流程</h3>
 * subStep=0: 发短信保存游戏进度（是/否）
 * subStep=1: 发短信原地复活（是/否）
 * subStep=2: 购买商品选择（3个选项）
 * subStep=3: 发送短信确认激活（是/否）
 *
 * <h3>screenState 状态</h3>
 * 10=确认画面, 20=发送失败重试, 30=发送成功, 40=退出对话框, 50=发送中
 *
 * <h3>短信格式</h3>
 * 内容: "4503TJ-000-{渠道}-76-{机型}-{商品编号}"
 * 商品: 1=保存进度, 2=原地复活, 3=金钱x1000, 4=解锁神秘模式, 5=进入商店
 *
 * @see #sendPayment() 发送短信
 * @see #saveStage(int) 保存数据到RMS
 */
public final class SmsPayCanvas extends Canvas {
    /**
     * The owning MIDlet: its canvas receives the save and state calls, and its application
     * properties supply parts of the message content.
     */
    private Zol midlet;
    /** 发短信状态（0=未发送, 1=成功, 2=失败） */
    private byte sendStatus = 0;
    /** 画面状态（控制显示内容，10=确认, 20=重试, 30=成功, 40=退出, 50=发送中） */
    private byte screenState;
    /** RMS记录中的第一个整数（保存时写回） */
    private int savedStage = 1;
    /** 子步骤（0=保存进度, 1=原地复活, 2=购买, 3=发短信激活） */
    private int subStep;
    /** 购买商品选择（0=金钱1000, 1=解锁神秘, 2=入店） */
    private int selectedItem;
    /** 短信内容 */
    private String payloadText = "";
    /** 短信目的号码 */
    private String smsNumber = "10660000000";
    /** 购买商品名称 */
    private String[] itemLabels = {"购买10G金钱", "直接开启神秘模式", "立刻进入商店"};
    /** 短信中的商品编号减1 */
    private int itemIndex;

    /**
     * Cleared on every return to the game canvas; nothing in this class sets it to true.
     */
    static boolean inTransition = false;
    
    /**
     * Loads or seeds the persisted charge data before any prompt is shown, so GameCanvas.money and
     * GameCanvas.bonus reflect earlier purchases.
     */
    public SmsPayCanvas(Zol midlet, Display display) {
        this.midlet = midlet;
        
        // 检查RMS是否有存档
        if (hasSavedRecord()) {
            try {
                // Reads the record whose id equals the record count, which is record 1 when the
                // store holds the single record written below. The ints are read in write order:
                // stage, money, bonus. Exceptions are swallowed, so a failed read keeps whatever
                // fields were already assigned.
                javax.microedition.rms.RecordStore rs = RecordStore.openRecordStore("charge", false);
                int num = rs.getNumRecords();
                byte[] data = rs.getRecord(num);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                savedStage = dis.readInt();
                GameCanvas.money = dis.readInt();
                GameCanvas.bonus = dis.readInt();
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        } else {
            try {
                // On first run this creates the store and writes stage 1 plus the current money
                // and bonus as 12 bytes, which gives saveStage a record to overwrite later.
                javax.microedition.rms.RecordStore rs = RecordStore.openRecordStore("charge", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(savedStage);
                dos.writeInt(GameCanvas.money);
                dos.writeInt(GameCanvas.bonus);
                byte[] data = baos.toByteArray();
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both the success path and the exit path in paint end here, returning the display to the game
     * canvas.
     */
    private void returnToMenu() {
        SmsPayCanvas.inTransition = false;
        Zol.display.setCurrent(midlet.canvas);
    }

    /**
     * For states 30, 40 and 50, this also changes game or dialog state, so each repaint can move
     * the flow forward, not just redraw it.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        switch (screenState) {
            case 10: // 确认画面
                g.setColor(255, 255, 255);
                if (subStep == 0) {
                    // The anchors are MIDP Graphics flags: 0x11 is HCENTER|TOP for centred text,
                    // while 0x24 (BOTTOM|LEFT) and 0x28 (BOTTOM|RIGHT) put the two soft-key labels
                    // in the bottom corners.
                    g.drawString("发短信保存游戏进度?", 120, 130, 0x11);
                    g.drawString("信息费2元", 120, 160, 0x11);
                    g.drawString("是", 0, 320, 0x24);
                    g.drawString("否", 240, 320, 0x28);
                    return;
                }
                if (subStep == 1) {
                    g.drawString("发短信原地复活?", 120, 130, 0x11);
                    g.drawString("信息费2元", 120, 160, 0x11);
                    g.drawString("是", 0, 320, 0x24);
                    g.drawString("否", 240, 320, 0x28);
                    return;
                }
                if (subStep == 2) {
                    // 选择项绘制
                    int i;
                    // The rows sit 30 pixels apart starting at y=100, so item 0 is at 100, item 1
                    // at 130 and item 2 at 160. Only the row at selectedItem is drawn in red.
                    i = 0;
                    while (i < itemLabels.length) {
                        if (i == selectedItem) {
                            g.setColor(255, 0, 0);
                            g.drawString(itemLabels[i], 120, 160 + i * 30 - 60, 0x11);
                        } else {
                            g.setColor(255, 255, 255);
                            g.drawString(itemLabels[i], 120, 160 + i * 30 - 60, 0x11);
                        }
                        i++;
                    }
                    g.setColor(255, 255, 255);
                    g.drawString("购买", 0, 320, 0x24);
                    g.drawString("退出", 240, 320, 0x28);
                    return;
                }
                if (subStep == 3) {
                    g.drawString("发送短信", 120, 110, 0x11);
                    g.drawString("激活此功能?", 120, 135, 0x11);
                    g.drawString("信息费2元", 120, 160, 0x11);
                    g.drawString("是", 0, 320, 0x24);
                    g.drawString("否", 240, 320, 0x28);
                    return;
                }
                return;
            case 20: // 发送失败
                g.setColor(255, 255, 255);
                g.drawString("发送失败", 120, 130, 0x11);
                g.drawString("继续发送?", 120, 160, 0x11);
                g.drawString("是", 0, 320, 0x24);
                g.drawString("否", 240, 320, 0x28);
                return;
            case 30: // 发送成功
                g.setColor(255, 255, 255);
                g.drawString("发送成功", 120, 140, 0x11);

                // These effects run inside paint, so they fire on the first repaint after a
                // successful send. subStep then becomes -1, so a later paint in state 30 applies
                // nothing again and keyPressed matches no branch.
                if (subStep == 0) {
                    midlet.canvas.saveGameState();
                    midlet.canvas.saveConfig();
                    GameCanvas.dialogId = 98;
                } else if (subStep == 1) {
                    // 原地复活：恢复满血
                    GameCanvas.actors[0].hp = GameCanvas.actors[0].maxHp;
                } else if (subStep == 3) {
                    switch (selectedItem) {
                        case 0:
                            // Adds 1000 and persists it through saveStage, reusing the stage value
                            // read at construction.
                            GameCanvas.money = 1000 + GameCanvas.money;
                            saveStage(savedStage);
                            break;
                        case 1:
                            GameCanvas.bonus = 1;
                            saveStage(savedStage);
                            break;
                        // This only switches GameCanvas mode fields and writes nothing to the
                        // record store.
                        case 2:
                            GameCanvas.gameMode = 101;
                            GameCanvas.modeStep = 4;
                            GameCanvas.timer = 0;
                            break;
                    }
                }
                subStep = -1;
                break;
            case 40: // 退出对话框
                // Each subStep handles declining differently. Declining the save sets gameState 3,
                // and declining the revive flushes pending work, sets the player's hp to 0 and
                // changes the canvas state.
                if (subStep == 0) {
                    GameCanvas.gameState = 3;
                    break;
                }
                if (subStep == 1) {
                    GameCanvas.flushPending();
                    GameCanvas.actors[0].hp = 0;
                    midlet.canvas.setState(0, 14, 1);
                    break;
                }
                // subStep 2 and 3 just return to the game canvas; any other value returns early
                // and stays on this screen.
                if (subStep != 3 && subStep != 2) {
                    return;
                }
                break;
            case 50: // 发送中
                g.setColor(255, 255, 255);
                g.drawString("发送中...", 120, 140, 0x11);
                // Because sendPayment runs synchronously inside keyPressed, sendStatus is normally
                // already 1 or 2 by now. The state switches here, sendStatus resets to 0 for the
                // next attempt, and the result screen appears on a later paint.
                if (sendStatus == 0) {
                    return;
                }
                if (sendStatus == 1) {
                    screenState = 30;
                    sendStatus = 0;
                } else if (sendStatus == 2) {
                    screenState = 20;
                    sendStatus = 0;
                }
                return;
            default:
                return;
        }
        returnToMenu();
    }

    /**
     * Per the inline comments, -6 and -7 are the left and right soft keys, and -1 and -2 are up
     * and down. In the save, revive and activation steps, keys only act in states 10 and 20, so
     * input during sending, success or exit is ignored.
     */
    public final void keyPressed(int keyCode) {
        if (subStep == 0) { // Save-game payment
            switch (screenState) {
                case 10: // Confirm screen
                    if (keyCode == -6) { // Soft1 = yes
                        sendPayment();
                    } else if (keyCode == -7) { // Soft2 = no
                        screenState = 40;
                    }
                    return;
                case 20: // Send failed
                    if (keyCode == -6) {
                        sendPayment();
                    } else if (keyCode == -7) {
                        screenState = 40;
                    }
                    return;
            }
        } else if (subStep == 1) { // Revive payment
            switch (screenState) {
                case 10: // Confirm screen
                    if (keyCode == -6) { // Soft1 = yes
                        sendPayment();
                    } else if (keyCode == -7) { // Soft2 = no
                        screenState = 40;
                    }
                    return;
                case 20: // Send failed
                    if (keyCode == -6) {
                        sendPayment();
                    } else if (keyCode == -7) {
                        screenState = 40;
                    }
                    return;
            }
        } else if (subStep == 2) { // Purchase menu
            // The purchase list ignores screenState, and the cursor wraps across the three items:
            // up from 0 goes to 2, and down from 2 goes to 0.
            if (keyCode == -1) { // Up key
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 2;
                }
            } else if (keyCode == -2) { // Down key
                selectedItem++;
                if (selectedItem > 2) {
                    selectedItem = 0;
                }
            } else {
                if (keyCode == -6) { // Soft1 = buy
                    subStep = 3; // Move to activate confirmation
                    return;
                }
                if (keyCode == -7) { // Soft2 = cancel
                    screenState = 40;
                    return;
                }
            }
        } else if (subStep == 3) { // Activate confirmation
            switch (screenState) {
                case 10: // Confirm screen
                    if (keyCode == -6) { // Soft1 = yes
                        sendPayment();
                    } else if (keyCode == -7) { // Soft2 = no
                        // Declining the activation goes back to the purchase list with the same
                        // item still selected, rather than leaving the screen.
                        subStep = 2;
                    }
                    return;
                case 20: // Send failed
                    if (keyCode == -6) {
                        sendPayment();
                    } else if (keyCode == -7) {
                        // After a failed send, choosing No also resets screenState to 10, so the
                        // list is drawn again instead of the retry prompt.
                        subStep = 2;
                        screenState = 10;
                    }
                    return;
            }
        }
    }

    private void sendPayment() {
        // The item number in the message is itemIndex + 1. Save gives 1, revive gives 2, and
        // purchase items 0, 1 and 2 give 3, 4 and 5. For example, subStep 3 with selectedItem 1
        // yields itemIndex 3, so the message ends in "-4".
        screenState = 50;

        // Calculate item index (the payload carries itemIndex + 1)
        if (subStep < 2) {
            // Save or revive: index = subStep
            itemIndex = subStep;
        } else {
            // Purchase menu: index = selectedItem + 2
            itemIndex = selectedItem + 2;
        }

        // Build payload
        payloadText = new StringBuffer("4503TJ-000-")
            .append(((MIDlet) midlet).getAppProperty("Channel"))
            .append("-76-")
            .append(((MIDlet) midlet).getAppProperty("Console"))
            .append("-")
            .append(itemIndex + 1)
            .toString();

        // Send SMS
        String payload = payloadText;
        // If the "Channel" or "Console" application property is absent, getAppProperty returns
        // null and StringBuffer appends the text "null" in its place.
        String number = smsNumber;
        // An exception at any stage (opening the connection, creating the message, sending or
        // closing) marks the send as failed. So an error on close after a successful send still
        // leads to the retry prompt.
        try {
            String smsAddr = new StringBuffer("sms://").append(number).toString();
            MessageConnection conn = (MessageConnection) Connector.open(smsAddr);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(payload);
            conn.send(msg);
            ((Connection) conn).close();
            sendStatus = 1;
        } catch (Exception e) {
            sendStatus = 2;
        }
    }

    /**
     * Overwrites record id 1 with stage, money and bonus in the same 12-byte layout the
     * constructor reads. Errors are printed and otherwise ignored, leaving the in-memory values
     * unchanged.
     */
    private void saveStage(int stage) {
        try {
            RecordStore rs = RecordStore.openRecordStore("charge", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(stage);
            dos.writeInt(GameCanvas.money);
            dos.writeInt(GameCanvas.bonus);
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when the store does not exist, because opening without create throws and
     * leaves the count at 0, and when the store exists but is empty.
     */
    private static boolean hasSavedRecord() {
        int numRecords = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("charge", false);
            numRecords = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return numRecords != 0;
    }
}
