// Stand-in for the backend's question search: a small question bank (stubs/bank, on the classpath
// under bank/) whose entries are matched to an uploaded picture by an 8x8 average hash.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

class Bank {
    /** Most differing hash bits for a picture still to count as the entry's question. */
    static final int BOUND = 10;
    private final JSONArray entries;
    private final long[] hashes;

    Bank(StubServer server) {
        entries = JSON.parseArray(new String(read("bank.json"), StandardCharsets.UTF_8));
        hashes = new long[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            byte[] picture = read(e.getString("picture"));
            hashes[i] = hash(picture);
            e.put("questionImg", server.putFile("bank-" + e.getString("picture"), picture));
        }
    }

    private static byte[] read(String name) {
        try (InputStream in = Bank.class.getResourceAsStream("/bank/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
            return out.toByteArray();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("question bank file missing: bank/" + name, e);
        }
    }

    /** 8x8 average hash: a bit for each cell of the shrunk grey picture brighter than the mean; null when not a picture. */
    static Long hash(byte[] picture) {
        BufferedImage img;
        try {
            img = picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) return null;
        double[] grey = new double[64];
        int[] count = new int[64];
        int w = img.getWidth(), h = img.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y), cell = y * 8 / h * 8 + x * 8 / w;
                grey[cell] += (rgb >> 16 & 255) * 0.299 + (rgb >> 8 & 255) * 0.587 + (rgb & 255) * 0.114;
                count[cell]++;
            }
        }
        double mean = 0;
        for (int i = 0; i < 64; i++) {
            grey[i] /= Math.max(count[i], 1);
            mean += grey[i] / 64;
        }
        long hash = 0;
        for (int i = 0; i < 64; i++) {
            if (grey[i] > mean) hash |= 1L << i;
        }
        return hash;
    }

    /** The nearest entry within the bound as {question, analysis, answer, questionImg}; empty strings when none. */
    JSONObject find(byte[] picture) {
        JSONObject answer = new JSONObject();
        for (String key : new String[]{"question", "analysis", "answer", "questionImg"}) answer.put(key, "");
        Long h = hash(picture);
        if (h == null) return answer;
        int best = -1, bestDistance = BOUND + 1;
        for (int i = 0; i < hashes.length; i++) {
            int d = Long.bitCount(h ^ hashes[i]);
            if (d < bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        if (best >= 0) {
            for (String key : new String[]{"question", "analysis", "answer", "questionImg"}) {
                answer.put(key, entries.getJSONObject(best).getString(key));
            }
        }
        return answer;
    }
}
