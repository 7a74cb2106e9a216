/*
 * Evaluates a condition string against game state and returns true when the final value is greater
 * than zero. evaluate() runs an operator-precedence parse over two stacks, shifting or reducing
 * operators by looking up the stack top and the incoming symbol in the precedence table. Operands
 * are scanned by readToken() and turned into integers by resolveOperand(), which reads event
 * flags, item counts, engine fields or actor tiles, or parses a number. The stacks and the parse
 * cursor are fields reset at the start of each call, so one instance handles one evaluation at a
 * time.
 */
package unnamed;

public final class ExpressionEvaluator {

  public GameEngine state;
  private Stack operators = new Stack(20);
  private Stack values = new Stack(20);
  /**
   * Rows and columns of the precedence table follow each character's index in this string; '#'
   * marks both ends of the input.
   */
  private final String symbols = new String("><=&|!()#");
  // Operator precedence table indexed by [stack top][incoming symbol]:
  // '<' shift, '>' reduce, '=' pop a matching pair, 'E' syntax error.
  private final byte[][] precedence = {
          {62, 62, 62, 62, 62, 60, 60, 62, 62},
          {62, 62, 62, 62, 62, 60, 60, 62, 62},
          {60, 60, 62, 60, 60, 60, 60, 62, 62},
          {60, 60, 62, 62, 62, 60, 60, 62, 62},
          {60, 60, 62, 62, 62, 60, 60, 62, 62},
          {62, 62, 62, 62, 62, 62, 60, 62, 62},
          {60, 60, 60, 60, 60, 60, 60, 61, 69},
          {62, 62, 62, 62, 62, 62, 69, 62, 62},
          {60, 60, 60, 60, 60, 60, 60, 69, 61}
  };
  /**
   * Parse cursor shared by evaluate() and readToken(): position is the next unread character and
   * end is the last valid index.
   */
  private String expression;
  private int position;
  private int end;

  public ExpressionEvaluator(GameEngine state) {
    this.state = state;
  }

  public final boolean evaluate(String expression) {
    this.expression = expression;
    position = 0;
    end = expression.length() - 1;
    values.clear();
    operators.clear();
    // This bottom '#' meets the '#' produced once input runs out, so the loop ends only after
    // every pending operator has been reduced.
    operators.push('#');
    while (true) {
      if (position > end && operators.peek() == '#') {
        // Any positive result counts as true; zero or a negative result is false.
        if (values.pop() > 0) {
          return true;
        }
        return false;
      }
      char ch;
      if (position <= end) {
        ch = this.expression.charAt(position);
      } else {
        ch = '#';
      }
      int symbolIndex;
      // A character outside the symbol set starts an operand, which readToken() consumes, leaving
      // position on the following symbol.
      if ((symbolIndex = symbols.indexOf(ch)) < 0) {
        values.push(readToken());
        continue;
      }
      switch (precedence[symbols.indexOf(operators.peek())][symbolIndex]) {
        case '<':
          operators.push(ch);
          position++;
          continue;
        case '=':
          {
            operators.pop();
            position++;
            continue;
          }
        case '>':
          {
            // Values pop in reverse order, so left gets the later operand and right the earlier
            // one: for "money>100", right is money, left is 100 and the result is money > 100. '!'
            // pops only one value.
            int op = operators.pop();
            int left = 0;
            if (op != '!') {
              left = values.pop();
            }
            int right = values.pop();
            switch (op) {
              case '!':
                right = right > 0 ? 0 : 1;
                break;
              case '&':
                right = right > 0 && left > 0 ? 1 : 0;
                break;
              case '<':
                right = right < left ? 1 : 0;
                break;
              case '=':
                right = right == left ? 1 : 0;
                break;
              case '>':
                right = right > left ? 1 : 0;
                break;
              case '|':
                right = right <= 0 && left <= 0 ? 0 : 1;
                break;
            }
            values.push(right);
            continue;
          }
        // A syntax error makes the whole condition false instead of throwing.
        case 'E':
          return false;
      }
    }
  }

  private int readToken() {
    // Scans letters, digits, brackets and commas, stopping on the first other character or after
    // the last one, where position becomes end + 1.
    int start = position;
    char ch;
    do {
      ch = expression.charAt(position);
    } while (position <= end && (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '[' || ch == ']' || ch == ',') && ++position <= end);
    return resolveOperand(expression, start, position);
  }

  private int resolveOperand(String text, int start, int end) {
    // Each test is a prefix match at start; "event[n]" yields 1 when flag n is set and 0
    // otherwise.
    if (text.indexOf("event[", start) == start) {
      start += 6;
      if (DataStore.isFlagSet(GameUtil.parseIntRange(text, start, text.indexOf(']', start)))) {
        return 1;
      }
      return 0;
    }
    if (text.indexOf("item[", start) == start) {
      start += 5;
      int closeBracket = text.indexOf(']', start);
      int comma = text.indexOf(",", start);
      // "item[a,b]" is split at the comma and yields 1 when DataStore.hasItemCount(a, b) holds.
      if (DataStore.hasItemCount(GameUtil.parseIntRange(text, start, comma), GameUtil.parseIntRange(text, comma + 1, closeBracket))) {
        return 1;
      }
      return 0;
    }
    if (text.indexOf("choice", start) == start) {
      return state.menuIndex;
    }
    if (text.indexOf("result", start) == start) {
      return state.battleResult;
    }
    if (text.indexOf("money", start) == start) {
      return state.money;
    }
    if (text.indexOf("random", start) == start) {
      return state.randomValue;
    }
    // "x[i]" and "y[i]" give the tile coordinates of actor i in the current world.
    if (text.indexOf("x[", start) == start) {
      start += 2;
      int index = GameUtil.parseIntRange(text, start, text.indexOf(']', start));
      return state.world.actorAt(index).tileX;
    }
    if (text.indexOf("y[", start) == start) {
      start += 2;
      int index = GameUtil.parseIntRange(text, start, text.indexOf(']', start));
      return state.world.actorAt(index).tileY;
    }
    if (text.indexOf("verify", start) == start) {
      return state.launchCount;
    }
    if (text.indexOf("pay", start) == start) {
      if (state.registered) {
        return 1;
      }
      return 0;
    }
    // Any token that matches no name is parsed as an integer over the token span.
    return GameUtil.parseIntRange(text, start, end);
  }
}
