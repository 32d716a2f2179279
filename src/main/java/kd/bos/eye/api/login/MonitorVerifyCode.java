/*
 * Creates a one-time login captcha: the constructor picks four characters with SecureRandom and
 * renders them over six light noise lines on a 100×38 image. Text and image are fixed at
 * construction, so the caller checks input against getText and sends getImage.
 */
package kd.bos.eye.api.login;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

/**
 * 登录验证码：4位随机字符及其图片（RGB，可直接写为JPEG）
 */
public class MonitorVerifyCode {

    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static final int WIDTH = 100;
    private static final int HEIGHT = 38;
    private static final int LENGTH = 4;

    private final Random random = new SecureRandom();
    private final String text;
    private final BufferedImage image;

    public MonitorVerifyCode() {
        StringBuilder sb = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        this.text = sb.toString();
        this.image = draw(text);
    }

    private BufferedImage draw(String code) {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        // 干扰线
        for (int i = 0; i < 6; i++) {
            g.setColor(randomColor(150, 220));
            g.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(randomColor(20, 120));
            // The four glyphs start at x = 10, 32, 54 and 76, and the baseline is 28 plus a jitter
            // from -3 to 2, giving y between 25 and 30.
            g.drawString(String.valueOf(code.charAt(i)), 10 + i * 22, 28 + random.nextInt(6) - 3);
        }
        g.dispose();
        return img;
    }

    private Color randomColor(int from, int to) {
        // Each channel lies in [from, to - 1], e.g. 150..219 for noise lines and 20..119 for text;
        // to must exceed from or nextInt throws.
        return new Color(from + random.nextInt(to - from), from + random.nextInt(to - from), from + random.nextInt(to - from));
    }

    public BufferedImage getImage() {
        return image;
    }

    public String getText() {
        return text;
    }
}
