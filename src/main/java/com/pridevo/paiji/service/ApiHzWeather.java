package com.pridevo.paiji.service;

// SKELETON (issue 5): signatures only, bodies to be written.
public final class ApiHzWeather {
    private ApiHzWeather() {}
    public static class Raw {
        public String city = "";
        public double temperature = Double.NaN;
        public int humidity = -1;
        public int pressure = -1;
        public String alarmTitle = "";
    }
    public static boolean configured() { throw new UnsupportedOperationException("issue 5"); }
    public static Raw byCity(String city, int timeoutMs) { throw new UnsupportedOperationException("issue 5"); }
    public static Raw byIp(String ip, int timeoutMs) { throw new UnsupportedOperationException("issue 5"); }
    public static String weatherText(Raw r) { throw new UnsupportedOperationException("issue 5"); }
    public static String windText(Raw r) { throw new UnsupportedOperationException("issue 5"); }
}
