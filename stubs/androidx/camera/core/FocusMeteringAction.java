// Stand-in for androidx.camera.core.FocusMeteringAction. The real CameraX library is not
// reachable here; this is written from the library's callers in io.gallero.sdk.ui.camera.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Metering points for auto focus and auto exposure, with an auto-cancel duration. */
public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;

    private final List<MeteringPoint> afPoints;
    private final List<MeteringPoint> aePoints;
    private final long autoCancelDurationMillis;

    private FocusMeteringAction(Builder builder) {
        afPoints = Collections.unmodifiableList(new ArrayList<>(builder.afPoints));
        aePoints = Collections.unmodifiableList(new ArrayList<>(builder.aePoints));
        autoCancelDurationMillis = builder.autoCancelDurationMillis;
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return afPoints;
    }

    public List<MeteringPoint> getMeteringPointsAe() {
        return aePoints;
    }

    public long getAutoCancelDurationInMillis() {
        return autoCancelDurationMillis;
    }

    public static final class Builder {
        private final List<MeteringPoint> afPoints = new ArrayList<>();
        private final List<MeteringPoint> aePoints = new ArrayList<>();
        private long autoCancelDurationMillis = 5000;

        public Builder(MeteringPoint point, int meteringMode) {
            addPoint(point, meteringMode);
        }

        public Builder addPoint(MeteringPoint point, int meteringMode) {
            if (point == null) {
                throw new NullPointerException("point");
            }
            // Only the AF and AE bits are read here. FLAG_AWB (4 in CameraX) on its own is
            // rejected, and alongside AF or AE it is ignored, whereas CameraX keeps such points
            // for white balance.
            if ((meteringMode & (FLAG_AF | FLAG_AE)) == 0) {
                throw new IllegalArgumentException("Invalid metering mode " + meteringMode);
            }
            if ((meteringMode & FLAG_AF) != 0) {
                afPoints.add(point);
            }
            if ((meteringMode & FLAG_AE) != 0) {
                aePoints.add(point);
            }
            return this;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            if (duration < 1) {
                throw new IllegalArgumentException("autoCancelDuration must be at least 1");
            }
            autoCancelDurationMillis = timeUnit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
