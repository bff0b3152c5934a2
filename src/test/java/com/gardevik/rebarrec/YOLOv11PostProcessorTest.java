package com.gardevik.rebarrec;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class YOLOv11PostProcessorTest {

    private final Detection a = new Detection(0, 0, 100, 100, 0.9f, 0);
    /** IoU with a 1/3, IoS 0.5 */
    private final Detection b = new Detection(50, 0, 150, 100, 0.8f, 0);
    /** inside a: IoU 0.25, IoS 1 */
    private final Detection c = new Detection(10, 10, 60, 60, 0.7f, 0);
    private final Detection far = new Detection(300, 300, 400, 400, 0.95f, 0);

    /** Highest score first; IoU drops b over 0.3, IoS drops c (contained) but keeps b at exactly 0.5. */
    @Test
    public void nmsByIouAndByIos() {
        YOLOv11PostProcessor p = new YOLOv11PostProcessor();
        assertEquals(Arrays.asList(far, a, c), p.applyNMS(boxes(), 0.3f));
        assertEquals(Arrays.asList(far, a, c), p.applyNMS_new(boxes(), "IOU", 0.3f));
        // Any mode string other than "IOS" is expected to act as IoU.
        assertEquals(Arrays.asList(far, a, c), p.applyNMS_new(boxes(), "other", 0.3f));
        assertEquals(Arrays.asList(far, a, b), p.applyNMS_new(boxes(), "IOS", 0.5f));
    }

    /** Rows under the confidence threshold go; boxes come back through padding and scale. */
    @Test
    public void processFiltersAndRestores() {
        float[][][] out = {{{0.5f, 0.5f, 0.1f, 0.2f, 0.5f}, {0.2f, 0.2f, 0.1f, 0.1f, 0.49f}}};
        // For row 1, cx = 320 and w = 64, so x1 = (320 - 32 - 20) / 0.5 = 536 and y1 = (320 - 64 -
        // 40) / 0.5 = 432. The row scoring exactly 0.5 stays, so the threshold is inclusive.
        List<Detection> d = new YOLOv11PostProcessor().process(640, out, 0.5f, 20, 40, 0.5f, 0.5f);
        assertEquals(1, d.size());
        assertEquals(536f, d.get(0).x1, 1e-3f);
        assertEquals(432f, d.get(0).y1, 1e-3f);
        assertEquals(664f, d.get(0).x2, 1e-3f);
        assertEquals(688f, d.get(0).y2, 1e-3f);
    }

    private List<Detection> boxes() {
        return new ArrayList<>(Arrays.asList(a, b, c, far));
    }
}
