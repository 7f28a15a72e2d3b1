/*
 * Shows one list row per payment-history entry, building a new row view for each position from the
 * shared data list. For each entry it fills three month labels. It then walks the debt, to-pay and
 * paid detail lists in step, showing up to three fixed service slots per group, chosen by service
 * type, and summing each group into its own total. The debt and to-pay totals are also added into
 * a grand total. The list is held by reference, so a caller that changes it must refresh the list
 * view itself.
 */
package md.msoft.orasulprotejat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.data.result.AbonentPaymentResult;

/**
 * List adapter for payment entries; it keeps no per-row state beyond the views it inflates on each
 * call.
 */
public class PaymentAdapter extends BaseAdapter {
    private Context context;

    /**
     * Public and shared with the caller; getCount and getView read it on every call, so it must be
     * non-null before the list first asks for a count.
     */
    public ArrayList<AbonentPaymentResult.Info> data;

    public PaymentAdapter(Context context, ArrayList<AbonentPaymentResult.Info> data) {
        super();
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // Every position reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is ignored: a new row is inflated on every call, so no slot
        // keeps text or visibility from an earlier entry.
        final AbonentPaymentResult.Info item = data.get(i);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the root layout parameters from the row XML are not resolved
        // against the list.
        View rowView = inflater.inflate(R.layout.list_item_payments, null);

        View monthText = rowView.findViewById(R.id.dataText);
        View monthText2 = rowView.findViewById(R.id.dataText2);
        View monthText3 = rowView.findViewById(R.id.dataText3);

        View dolgService1 = rowView.findViewById(R.id.dolg_service1);
        View dolgName1 = rowView.findViewById(R.id.dolg_service1_name);
        View dolgAmount1 = rowView.findViewById(R.id.dolg_service1_amount);

        View dolgTotalAmount = rowView.findViewById(R.id.grand_total_amount);

        View dolgService2 = rowView.findViewById(R.id.dolg_service2);
        View dolgName2 = rowView.findViewById(R.id.dolg_service2_name);
        View dolgAmount2 = rowView.findViewById(R.id.dolg_service2_amount);

        View dolgService3 = rowView.findViewById(R.id.dolg_service3);
        View dolgName3 = rowView.findViewById(R.id.dolg_service3_name);
        View dolgAmount3 = rowView.findViewById(R.id.dolg_service3_amount);

        View toPayService1 = rowView.findViewById(R.id.to_pay_service1);
        View toPayName1 = rowView.findViewById(R.id.to_pay_service1_name);
        View toPayAmount1 = rowView.findViewById(R.id.to_pay_service1_amount);
        View toPayService2 = rowView.findViewById(R.id.to_pay_service2);
        View toPayName2 = rowView.findViewById(R.id.to_pay_service2_name);
        View toPayAmount2 = rowView.findViewById(R.id.to_pay_service2_amount);
        View toPayService3 = rowView.findViewById(R.id.to_pay_service3);
        View toPayName3 = rowView.findViewById(R.id.to_pay_service3_name);
        View toPayAmount3 = rowView.findViewById(R.id.to_pay_service3_amount);

        View payService1 = rowView.findViewById(R.id.pay_service1);
        View payName1 = rowView.findViewById(R.id.pay_service1_name);
        View payAmount1 = rowView.findViewById(R.id.pay_service1_amount);
        View payService2 = rowView.findViewById(R.id.pay_service2);
        View payName2 = rowView.findViewById(R.id.pay_service2_name);
        View payAmount2 = rowView.findViewById(R.id.pay_service2_amount);
        View payService3 = rowView.findViewById(R.id.pay_service3);
        View payName3 = rowView.findViewById(R.id.pay_service3_name);
        View payAmount3 = rowView.findViewById(R.id.pay_service3_amount);

        ((TextView)monthText).setText(item.month);
        ((TextView)monthText2).setText(item.month);
        ((TextView)monthText3).setText(item.month);
        // All nine service slots start hidden; only the types met in the loop below are made
        // visible, so a service type absent from this entry never shows.
        dolgService1.setVisibility(View.GONE);
        dolgService2.setVisibility(View.GONE);
        dolgService3.setVisibility(View.GONE);

        toPayService1.setVisibility(View.GONE);
        toPayService2.setVisibility(View.GONE);
        toPayService3.setVisibility(View.GONE);

        payService1.setVisibility(View.GONE);
        payService2.setVisibility(View.GONE);
        payService3.setVisibility(View.GONE);

        // Running sums for the three groups, restarted at zero for every row.
        double totalDolgAmount = 0;
        double totalToPayAmount = 0;
        double totalPayAmount = 0;

        // The totals below are written with this pattern; the single amounts with String.valueOf.
        DecimalFormat df = new DecimalFormat("#0.00");

        // The three detail lists are read at the same index d, so toPaymentDetail and
        // paymentDetail must hold at least as many entries as debitorDetail, in the same service
        // order. The slot is chosen from the debt entry's service type alone. If debitorDetail is
        // empty the body never runs and the total labels keep their layout text.
        for(int d = 0; d < item.debitorDetail.size(); d++) {
            totalToPayAmount += item.toPaymentDetail.get(d).amount;
            totalPayAmount += item.paymentDetail.get(d).amount;
            // After the switch all four total labels are rewritten on every pass, so the last pass
            // leaves the full sums: debts 12.5 and 3 give "15.50", and with to-pay 4.25 the grand
            // total label shows "19.75".
            totalDolgAmount += item.debitorDetail.get(d).amount;

            // Types 1, 2 and 3 map to the matching slot; any other type is still added to the
            // totals but gets no slot. Two entries with the same type write into one slot, so the
            // later name and amount replace the earlier ones.
            switch (item.debitorDetail.get(d).serviceType) {
                case 1:
                    // Single amounts go through String.valueOf, so 12.5 shows as "12.5" and 3.0 as
                    // "3.0", while the totals always show two decimals.
                    dolgService1.setVisibility(View.VISIBLE);
                    ((TextView)dolgName1).setText(item.debitorDetail.get(d).serviceName);
                    ((TextView)dolgAmount1).setText(String.valueOf(item.debitorDetail.get(d).amount));

                    toPayService1.setVisibility(View.VISIBLE);
                    ((TextView)toPayName1).setText(item.toPaymentDetail.get(d).serviceName);
                    ((TextView)toPayAmount1).setText(String.valueOf(item.toPaymentDetail.get(d).amount));

                    payService1.setVisibility(View.VISIBLE);
                    ((TextView)payName1).setText(item.paymentDetail.get(d).serviceName);
                    ((TextView)payAmount1).setText(String.valueOf(item.paymentDetail.get(d).amount));
                    break;
                case 2:
                    dolgService2.setVisibility(View.VISIBLE);
                    ((TextView)dolgName2).setText(item.debitorDetail.get(d).serviceName);
                    ((TextView)dolgAmount2).setText(String.valueOf(item.debitorDetail.get(d).amount));

                    toPayService2.setVisibility(View.VISIBLE);
                    ((TextView)toPayName2).setText(item.toPaymentDetail.get(d).serviceName);
                    ((TextView)toPayAmount2).setText(String.valueOf(item.toPaymentDetail.get(d).amount));
                    
                    payService2.setVisibility(View.VISIBLE);
                    ((TextView)payName2).setText(item.paymentDetail.get(d).serviceName);
                    ((TextView)payAmount2).setText(String.valueOf(item.paymentDetail.get(d).amount));
                    break;
                case 3:
                    dolgService3.setVisibility(View.VISIBLE);
                    ((TextView)dolgName3).setText(item.debitorDetail.get(d).serviceName);
                    ((TextView)dolgAmount3).setText(String.valueOf(item.debitorDetail.get(d).amount));

                    toPayService3.setVisibility(View.VISIBLE);
                    ((TextView)toPayName3).setText(item.toPaymentDetail.get(d).serviceName);
                    ((TextView)toPayAmount3).setText(String.valueOf(item.toPaymentDetail.get(d).amount));

                    payService3.setVisibility(View.VISIBLE);
                    ((TextView)payName3).setText(item.paymentDetail.get(d).serviceName);
                    ((TextView)payAmount3).setText(String.valueOf(item.paymentDetail.get(d).amount));
                    break;
                default:
                    break;
            }

            ((TextView)rowView.findViewById(R.id.dolg_total_amount)).setText(df.format(totalDolgAmount));
            ((TextView)rowView.findViewById(R.id.to_pay_total_amount)).setText(df.format(totalToPayAmount));
            ((TextView)rowView.findViewById(R.id.pay_total_amount)).setText(df.format(totalPayAmount));
            ((TextView)dolgTotalAmount).setText(df.format(totalDolgAmount + totalToPayAmount));
        }

        return rowView;
    }
}
