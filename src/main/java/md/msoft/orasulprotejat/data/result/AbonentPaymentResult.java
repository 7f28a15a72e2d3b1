/*
 * Payment history as a list of Info entries, one per year and month, each holding three AmountRow
 * lists. Both inner classes are non-static, so each instance is tied to an enclosing result.
 */
package md.msoft.orasulprotejat.data.result;

import java.util.ArrayList;

public class AbonentPaymentResult {

    public class AmountRow{
        public int serviceType;
        public double amount;
        public String serviceName;
    }

    public class Info{
        public ArrayList<AmountRow> paymentDetail;
        public ArrayList<AmountRow> debitorDetail;
        public ArrayList<AmountRow> toPaymentDetail;
        public int year;
        public String month;
        public String paymentSource;
    }

    public ArrayList<Info> data;
}
