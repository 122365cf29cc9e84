package com.huawei.hadoop.hbase.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * An utility tool to validate a requesting ips against the configured regex expressions.
 * <p/>
 * It checks the ip whether it matches or not for the supplied regex expressions.
 * <p/>
 * Regex value is configurable via parameter "ipc.include.hosts" whose value can have comma
 * separated multiple regex values where each can be a pure regex or a regex range
 * as shown below.
 *
 * Ex 1: 203.0.113.[98-102],203.0.113.[8-11],203.0.*
 * Ex 2: 203.0.113.77,203.0.113.78,203.0.*
 */
public class IpValidator {


  public static final String IPC_INCLUDE_HOSTS = "ipc.include.hosts";
  public static final String IPC_INCLUDE_HOSTS_DEFAULT = ".*";


  /**
   * Interface which represents a regex pattern.
   */
  private interface PatternWrapper {
    /**
     * API to check whether a given IP Address matches.
     * @param ip
     * @return true in case given ip matches false in case not.
     */
    boolean matches(String ip);
  }

  /**
   * A wrapper over native pattern.
   */
  private static class RegexPattern implements PatternWrapper {

    private Pattern pattern;

    RegexPattern(String singlePatternExp) {
      pattern = Pattern.compile(singlePatternExp);
    }

    @Override public boolean matches(String ip) {
      Matcher matcher = pattern.matcher(ip);
      return matcher.matches();
    }
  }

  /**
   * Represents the custom pattern. For eg: it could be represented as xx.yy.zz.[10-127]
   */
  private static class RangePattern implements PatternWrapper {

    private int low;
    private int high;
    private String staticExp;

    RangePattern(String staticExp, int low, int high) {
      this.staticExp = staticExp;
      this.low = low;
      this.high = high;
    }

    @Override public boolean matches(String ip) {
      int lastIndex = ip.lastIndexOf(DOT);
      if (!staticExp.equals(ip.substring(0, lastIndex))) {
        return false;
      }
      String lastOctet = ip.substring(lastIndex + 1, ip.length());
      int val = Integer.parseInt(lastOctet);
      return (val >= low && val <= high);
    }
  }

  private static final String COMMA = ",";
  private static final String DOT = ".";
  private static final String HYPHEN = "-";

  private List<PatternWrapper> patternWrappers;
  private Log log;

  public IpValidator(String patternExp, Log log) {
    this.log = log;
    this.patternWrappers = getPatternsList(patternExp);
  }

  private List<PatternWrapper> getPatternsList(String patternExp) {
    String[] expressions = patternExp.split(COMMA);
    List<PatternWrapper> patternWrapperList = new ArrayList<>(expressions.length);
    for (String exp : expressions) {
      String trim = exp.trim();
      if (exp.contains("[")) {
        createRangePattern(trim, patternWrapperList);
      } else {
        trim = IPC_INCLUDE_HOSTS_DEFAULT.equals(trim) ? trim
            : trim.replace(DOT, "\\" + DOT).replace("*", ".*");
        createRegexPattern(trim, patternWrapperList);
      }
    }
    return patternWrapperList;
  }

  private void createRegexPattern(String exp, List<PatternWrapper> patternWrapperList) {
    PatternWrapper regexPattern = new RegexPattern(exp);
    patternWrapperList.add(regexPattern);
  }

  private void createRangePattern(String rangeExp, List<PatternWrapper> patternWrapperList) {
    int lastIndex = rangeExp.lastIndexOf(DOT);
    String staticExp = null;
    int low;
    int high;
    try {
      staticExp = rangeExp.substring(0, lastIndex);
      if (rangeExp.charAt(lastIndex + 1) != '[' || rangeExp.charAt(rangeExp.length() - 1) != ']') {
        throw new IllegalArgumentException();
      }
      String remaining = rangeExp.substring(lastIndex + 2, rangeExp.length() - 1);
      String[] range = remaining.split(HYPHEN);
      low = Integer.parseInt(range[0]);
      high = Integer.parseInt(range[1]);
    } catch (RuntimeException e) {
      log.warn("Ignoring the pattern [ " + rangeExp + " ] as It is invalid");
      return;
    }
    PatternWrapper rangePattern = new RangePattern(staticExp, low, high);
    patternWrapperList.add(rangePattern);
  }


  public boolean isValidIp(String ip) {
    for (PatternWrapper patternWrapper : patternWrappers) {
      try {
        if (!patternWrapper.matches(ip)) {
          continue;
        }
        return true;
      } catch (Exception e) {
        log.warn("Ignore any Exception from matches " + e);
      }
    }
    return false;
  }
}
