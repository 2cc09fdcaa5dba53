/*
 * Maps each selectable tone to a raw sound. STANDARD instead borrows the per-event default, so
 * timer and temperature alerts sound different.
 */
package abix.it11;

/**
 * Тональность собственных звуковых сигналов приложения.
 */
enum AlarmTone {
    //Для STANDARD ресурс выбирается по событию.
    STANDARD("standard", 0),
    TRIPLE("triple", R.raw.alert_triple),
    BELL("bell", R.raw.alert_bell),
    CHIME("chime", R.raw.alert_chime);

    final String id;
    private final int resource;

    AlarmTone(String id, int resource) {
        this.id = id;
        this.resource = resource;
    }

    int resourceFor(Event event) {
        // Example: STANDARD with TEMPERATURE yields alarm2, while BELL yields alert_bell for
        // either event.
        return this == STANDARD ? event.standardResource : resource;
    }

    static AlarmTone fromId(String id) {
        for (AlarmTone tone : values()) {
            if (tone.id.equals(id)) return tone;
        }
        // Null or unknown ids fall back here, so fromId(null) gives STANDARD.
        return STANDARD;
    }

    enum Event {
        //Стандартные звуки завершения таймера и предупреждения температуры.
        TIMER(R.raw.h2),
        TEMPERATURE(R.raw.alarm2);

        final int standardResource;

        Event(int standardResource) {
            this.standardResource = standardResource;
        }
    }
}
