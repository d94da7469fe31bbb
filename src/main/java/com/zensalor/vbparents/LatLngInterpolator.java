/*
 * Computes a point a given fraction of the way between two map coordinates. Spherical follows the
 * great circle between them by interpolating on the unit sphere, with a guard for points that are
 * nearly the same or nearly opposite.
 */
package com.zensalor.vbparents;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Spherical implements LatLngInterpolator {

        /**
         * Haversine formula on radian inputs; returns the central angle in radians, e.g. two
         * equator points 90 degrees apart give pi/2.
         */
        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            return 2.0D * asin(sqrt(pow(sin(dLat / 2.0D),2.0D) + cos(fromLat) * cos(toLat) * pow(sin(dLng / 2.0D),2.0D)));
        }

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = toRadians(from.latitude);
            double fromLng = toRadians(from.longitude);
            double toLat = toRadians(to.latitude);
            double toLng = toRadians(to.longitude);
            double cosFromLat = cos(fromLat);
            double cosToLat = cos(toLat);
            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = sin(angle);
            // When the angle is near 0 (same point) or near pi (opposite points), dividing by
            // sinAngle would blow up, so from is returned for every fraction.
            if(sinAngle < 1.0E-6D) {
                return from;
            } else {
                double a = (double)fraction;
                // Weights b and c give from at fraction 0 (b=1, c=0) and to at fraction 1. On the
                // equator from 0 to 90 degrees at fraction 0.5, b=c≈0.707, so x=y≈0.707 and the
                // longitude is 45 degrees.
                double b = sin((1.0F - fraction) * angle) / sinAngle;
                double c = sin(a * angle) / sinAngle;
                double x = b * cosFromLat * cos(fromLng) + c * cosToLat * cos(toLng);
                double y = b * cosFromLat * sin(fromLng) + c * cosToLat * sin(toLng);
                double z = b * sin(fromLat) + c * sin(toLat);
                // Converts the blended Cartesian vector back to latitude and longitude in radians,
                // then to degrees below.
                double lat = atan2(z, sqrt(x * x + y * y));
                double lng = atan2(y, x);
                return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
            }
        }
    }
}
