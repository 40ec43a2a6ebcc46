/*
 * Renders one requirement as a single text line: the name alone for a switched-on boolean, or
 * "name - value" for numbers, strings and dates. setRequirement only stores the model. updateView
 * reads its Value, switches on the value type and writes the result into the one TextView that
 * initViews inflates in the constructor. Decimal values go through the shared static formats, so
 * digit settings made for one instance carry over to the next. A missing requirement, a missing
 * value, a false flag or a non-positive date leave the text as it was.
 */
package app.jaldato.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Date;

import environment.Environment;

import helpers.FractionFormatter;
import utils.IdFormatUtils;
import helpers.NumberFormats;
import formatting.StringUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Отображение требования (атрибута) спецтранспорта: название и значение
 */
public class RequirementAttrView extends BaseView {

  /**
   * Shared static formats: FractionFormatter sets both the minimum and the maximum fraction
   * digits before each use.
   */
  private final static DecimalFormat integerFormat = NumberFormats.integerFormat();
  private final static DecimalFormat decimalFormat = NumberFormats.fractionFormat();

  private TextView nameView;

  /**
   * Null until setRequirement is called; updateView does nothing while it is null.
   */
  private Requirement requirement;

  public RequirementAttrView(Context context) {
    super(context);
    // Runs in the constructor so nameView exists before any updateView call.
    initViews();
  }

  @Override
  public void updateView() {
    if (requirement == null) return;
    
    final Requirement.Value value = requirement.getValue();
    if (value == null) return;

    switch (value.getValueType()) {
      case BOOL:
        if (!value.getBooleanValue()) return; // выключенный признак не отображается

        nameView.setText(requirement.getName());
        break;

      case NUM:
        // Decimal values choose their digit count below; non-decimal numbers take the long value
        // through the integer format.
        if (value.isDecimalValue()) {
          final double v = value.getDecimalValue();
          String str = String.valueOf(v);
          if (TextUtils.isEmpty(str)) return; // нет значения

          final int fractionDigits = IdFormatUtils.fractionDigits((float) v);
          if (fractionDigits > 0) {
            decimalFormat.setMinimumFractionDigits((fractionDigits));
            FractionFormatter dr = new FractionFormatter(decimalFormat, (fractionDigits));
            String rounded = dr.format(str, v);

            // Counts the characters after the format's decimal separator; with no separator,
            // indexOf gives -1 and the count is the whole length. Example: rounded "2.5" with
            // fractionDigits 2 gives tailLength 1.
            int tailLength = rounded.substring(
                rounded.indexOf((decimalFormat.getDecimalFormatSymbols().getDecimalSeparator())) + 1)
                .length();
            // A trailing separator gets fractionDigits zeros, e.g. "7." with 2 digits becomes
            // "7.00".
            if (rounded.endsWith(IdFormatUtils.decimalSeparator())) {
              rounded += StringUtils.repeat("0", fractionDigits);
              nameView.setText(
                  String.format("%1$s - %2$s", requirement.getName(), rounded)
              );
            } else if (tailLength < fractionDigits) {
              // Pads the missing digits; continuing the example, one zero turns "2.5" into "2.50".
              rounded += StringUtils.repeat("0", fractionDigits - tailLength);
              nameView.setText(
                  String.format("%1$s - %2$s", requirement.getName(), rounded)
              );
            } else {
              // Already long enough: the value is formatted again with the same formatter and
              // arguments rather than reusing rounded.
              nameView.setText(
                  String.format("%1$s - %2$s", requirement.getName(),
                      dr.format(str, v))
              );
            }
          } else {
            // With zero fraction digits the value is cast to int, dropping any fraction, so 4.0
            // shows as "4".
            nameView.setText(
                String.format("%1$s - %2$s", requirement.getName(),
                    integerFormat.format((int) v))
            );
          }
        } else {
          final long v = value.getNumberValue();
          nameView.setText(
              String.format("%1$s - %2$s", requirement.getName(),
                  integerFormat.format(v))
          );
        }
        break;

      case NUM_LIST:
        // List values are always read as decimals; v - vInt == 0 picks the integer form, so 3.0
        // shows "3" while 3.25 goes to the fraction formatter.
        final double v = value.getDecimalValue();
        final int vInt = (int) v;
        if (v - vInt == 0) {
          nameView.setText(
              String.format("%1$s - %2$s", requirement.getName(), integerFormat.format(vInt))
          );
        } else {
          String str = String.valueOf(v);
          if (TextUtils.isEmpty(str)) return; // нет значения

          final int fractionDigits = IdFormatUtils.fractionDigits((float) v);
          // Unlike the NUM branch, no minimum fraction digits are set and no zeros are padded
          // here.
          FractionFormatter dr = new FractionFormatter(decimalFormat, (fractionDigits));
          nameView.setText(
              String.format("%1$s - %2$s", requirement.getName(),
                  dr.format(str, v))
          );
        }
        break;

      case ENUM:
      case STR:
        // An empty or null string shows a dash, so the line never ends in "- ".
        nameView.setText(
            String.format("%1$s - %2$s", requirement.getName(),
                TextUtils.isEmpty(value.getStringValue()) ? "—" : value.getStringValue())
        );
        break;

      case DATE:
      case DATE_TIME:
        final long ms = value.getNumberValue();
        // Zero or negative timestamps count as no date and leave the text unchanged.
        if (ms <= 0) return;

        final Date date = new Date(ms);
        // DATE shows the day only; DATE_TIME adds hours and minutes, and seconds when the value
        // asks for them.
        nameView.setText(
            String.format("%1$s - %2$s", requirement.getName(),
                value.getValueType() == Requirement.ValueType.DATE ?
                Environment.getFormatter().formatDate(date, "dd.MM.yyyy") :
                Environment.getFormatter().formatDate(date,
                    value.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm"))
        );
        break;

      default:
        break;
    }
  }

  private void initViews() {
    final LayoutInflater li = LayoutInflater.from(getContext());
    final View layout = li
        .inflate(R.layout.layout_menu_special_transport_attr_view, this, true);

    // inflate with attach true returns this view as the root, so the lookup searches the children
    // just inflated.
    nameView = (TextView) layout.findViewById(R.id.work_attrs_name);
  }

  /**
   * Only stores the requirement; the text changes once updateView runs.
   */
  public void setRequirement(Requirement requirement) {
    this.requirement = requirement;
  }
}
