/*
 * Detects when probe temperatures cross the thresholds of scenario rules and returns the rules
 * that fired for one reading. Per-rule state is carried between calls and dropped when the session
 * id changes or readings are more than 30 s apart. A rule fires only after it has been seen on the
 * unreached side. After firing, the temperature must move one degree back past the threshold
 * before the rule can fire again.
 */
package abix.it11;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TemperatureScenarios {

  private Map<String, Trigger> triggers = new HashMap<>();
  private String programId;
  private long lastReading = -1L;

  void reset() {
    triggers.clear();
    lastReading = -1L;
  }

  List<Rule> crossings(List<Rule> rules, String sessionId, float[] temperatures, long now) {
    // The initial null programId makes the first call reset as well.
    if (!sessionId.equals(programId) || lastReading >= 0L && now - lastReading > 30_000L) {
      reset();
    }
    programId = sessionId;
    lastReading = now;

    var next = new HashMap<String, Trigger>();
    var fired = new ArrayList<Rule>();
    for (var rule : rules) {
      // Channels are numbered from 1. Rules without a valid reading are skipped and lose their
      // stored state for this round.
      var index = rule.channel - 1;
      if (index < 0 || index >= temperatures.length) {
        continue;
      }
      var temperature = temperatures[index];
      if (temperature == 6553.5f || Float.isNaN(temperature) || Float.isInfinite(temperature)) {
        continue;
      }
      var reached = rule.heating ? temperature >= rule.temperature : temperature <= rule.temperature;
      var previous = triggers.get(rule.id);
      // A rule already reached when first seen waits instead of firing. For a heating rule at 70:
      // 72 waits, 65 arms, 71 fires, 69.5 stays in cooldown and 69 re-arms.
      var phase = reached ? Phase.AWAITING_CROSSING : Phase.ARMED;
      // State carries over only while the rule with that id is unchanged; an edited rule starts
      // over.
      if (previous != null && rule.matches(previous.rule)) {
        if (previous.phase == Phase.ARMED && reached) {
          fired.add(rule);
          phase = Phase.COOLDOWN;
        } else if (previous.phase == Phase.COOLDOWN) {
          var clear = rule.heating
              ? temperature <= rule.temperature - 1
              : temperature >= rule.temperature + 1;
          phase = clear ? Phase.ARMED : Phase.COOLDOWN;
        }
      }
      next.put(rule.id, new Trigger(rule, phase));
    }
    // Rules missing from this call's list lose their state.
    triggers = next;
    return fired;
  }

  private enum Phase {
    AWAITING_CROSSING,
    ARMED,
    COOLDOWN
  }

  static final class Rule {
    final String id;
    final int channel;
    final int temperature;
    final boolean heating;
    final boolean signals;
    final boolean startsTimer;

    Rule(String id, int channel, int temperature, boolean heating, boolean signals, boolean startsTimer) {
      this.id = id;
      this.channel = channel;
      this.temperature = temperature;
      this.heating = heating;
      this.signals = signals;
      this.startsTimer = startsTimer;
    }

    private boolean matches(Rule other) {
      return channel == other.channel
          && temperature == other.temperature
          && heating == other.heating
          && signals == other.signals
          && startsTimer == other.startsTimer;
    }
  }

  private static final class Trigger {
    final Rule rule;
    final Phase phase;

    Trigger(Rule rule, Phase phase) {
      this.rule = rule;
      this.phase = phase;
    }
  }
}
