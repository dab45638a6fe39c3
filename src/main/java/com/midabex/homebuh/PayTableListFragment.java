/*
 * Builds a month-by-month repayment schedule for a loan owed to or by the user and shows it as a
 * list with a summary header and a totals footer. onCreateView reads the loan terms from the
 * activity's intent extras, sets up the adapter and views, and converts a period given in years to
 * months before calling reloadData. reloadData runs buildTable and then updateFooter. buildTable
 * refills the shared list field that the adapter displays, and it sets m_ftotal and m_fpercent,
 * which updateFooter then reads. For each month, the scheduled payment is compared with the
 * payments recorded in the database through payedFor. calcRest repeats the same calculation
 * without any UI and returns only the outstanding amount.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PayTableListFragment extends BaseListFragment {
	public Date mydate;
	Boolean m_sameparts; 
	Boolean m_periodisyear;
	Boolean isCreditors;
	double period, percent, sum;
	private SimpleAdapter m_adapter;
	private View header = null;
	ArrayList<HashMap<String, Object>> list ;
	double m_ftotal, m_fpercent, m_rest;
	
	@Override
	public void updateFooter() {
		// Relies on m_ftotal and m_fpercent having been filled by buildTable, which is why
		// reloadData calls this afterwards.
		TextView footer_total = (TextView) footer.findViewById(R.id.footer_total);
        footer_total.setText(getText(R.string.misc_total_sum).toString() + " " + Constants.MYMONEY(m_ftotal) + 
        		" ( "+Constants.MYMONEY(sum)+" + "+Constants.MYMONEY(m_fpercent)+" ) ");
    }
    
    /**
     * Returns the total recorded for one calendar month, from the first day of the month up to but
     * not including the first day of the next. Returns 0 when cikl is null, when the query gives
     * no cursor, or when the cursor has no row.
     */
    private static double payedFor(int year,int month, String cikl,Boolean isCreditors,HomeBuhProvider provider) {
		double payed = 0; 
		if (cikl != null) {
			Calendar cal = Calendar.getInstance(Constants.UTC);
			cal.clear();
			// Calendar months are zero-based here, matching the values passed from
			// gcal.get(Calendar.MONTH).
			cal.set(year, month, 1);
			Date from = cal.getTime();
			cal.add(Calendar.MONTH, 1);
			Date to = cal.getTime();
			// mydate is compared in epoch seconds, which is why both bounds are divided by 1000.
			String query = "select sum(money) from "+ (isCreditors ? "CreditorsBack" : "DebtorsBack" )+
				" where deleted=0 and " +
				(isCreditors ? "CiklCred" : "CiklDebt" )+" = " + cikl +
				" and mydate>="+from.getTime()/1000 + 
				" and mydate<"+to.getTime()/1000;
			Cursor c = provider.runRawQuery(query);
			if(c!=null){
				 try {
					 if (c.moveToFirst()) {
						 payed = c.getDouble(0);
					 }
				 } finally {
					 c.close();
				 }
			 }
		}
		return payed;
	}

	/**
	 * Runs the same schedule loop as buildTable, with paid amounts read from the given provider,
	 * but touches no view or field. It returns the accumulated shortfall clamped at 0.
	 */
	public static Double calcRest(String cid, HomeBuhProvider provider,
			Boolean isCreditors,double m_sum,double m_period,double m_percent, Date m_date,Boolean m_sameparts ) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.clear();
		
		Double rate = m_percent/12/100;
		Double total = 0.0;
		Double month = m_sum/m_period;
		Double dolg,percent,paid;

		Double rest =0.0, rest2;
		Calendar gcal = Calendar.getInstance(Constants.UTC);
		gcal.setTime(m_date);
		if (m_sameparts) {
			// Annuity payment for equal parts. For example, sum 1200, 12% a year (rate 0.01) and
			// 12 months gives 1200*0.01/(1-1.01^-12) ≈ 106.62. With a zero rate, month stays
			// sum/period.
			if (rate != 0) month = (m_sum*rate)/(1 - Math.pow(rate+1, -m_period));
			rest2 = (month*m_period) - m_sum;				
		} else {
			// Total interest for equal principal parts, sum*monthlyRate*(period+1)/2. For example,
			// 1200 at 0.01 over 12 months gives 1200*0.01*12*13/24 = 78, matching
			// 0.01*(1200+1100+…+100).
			rest2 = m_sum*rate*12*(1+m_period)/24;
		}
		rest = m_sum + rest2;
		dolg = m_sum;
		for (Long l_month = (long)1; l_month <= m_period; l_month++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("_id", l_month);
			String my_month = Constants.months[gcal.get(Calendar.MONTH)] + " " +
					gcal.get(Calendar.YEAR);
			map.put("date", my_month);

			paid = payedFor(gcal.get(Calendar.YEAR), gcal.get(Calendar.MONTH),
							cid, isCreditors,provider);	
			gcal.add(Calendar.MONTH,1);
			percent = dolg * rate;
			// Principal part of this month. For annuities it is the payment minus the interest.
			// Otherwise it is the fixed share, capped at the remaining debt so that it cannot
			// overshoot after early repayments.
			Double summon = m_sameparts ? month - percent : Math.min(month, dolg);
			Double summpercmon = m_sameparts ? month : summon + percent;
			map.put("dolg",summon);
			map.put("payed",paid);
			// Any amount paid above this month's due is treated as an early repayment. For
			// example, paid 200 against 106.62 due gives 93.38.
			Double repayment = Math.max(0, paid - summpercmon);
			map.put("repayment",  repayment);
			map.put("percent", percent);
			// The shortfall adds the full due amount for an unpaid month and the difference for an
			// underpaid month. An overpaid month adds nothing, because its excess lowers dolg
			// instead.
			if (paid > 0) { 
				if (paid - summpercmon < 0) total += summpercmon - paid;
			} else {
				total += summpercmon;
			}
			percent.doubleValue();
			map.put("sum", summpercmon);
			// Debt falls first by the scheduled principal and then by any early repayment, so the
			// next month's interest is charged on the reduced balance.
			dolg -= summon;
			if (repayment > 0 ) {
				if (m_sameparts) {
					dolg -= repayment;					
					// After an early repayment the annuity is recomputed over the remaining
					// months (without interest, the rest split evenly); in the last month the
					// divisor is 0, so month becomes infinite or NaN.
					month = rate != 0 ? (dolg*rate)/(1 - Math.pow(rate+1, -(m_period-l_month))) : dolg/(m_period-l_month);
				} else {
					dolg -= repayment;
				}
			}
			rest -= summpercmon;
			rest -= repayment;
			// Rounds to cents so that floating-point residue does not leave a tiny non-zero rest.
			if (Math.round(rest*100) == 0) rest = 0.0;
			// The displayed remaining debt is clamped at zero after overpayments.
			map.put("rest", dolg < 0 ? 0.0 : dolg);
			list.add(map);
		}
		return (total < 0 ? 0 : total);
	}

	@SuppressLint("SimpleDateFormat")	
	public void buildTable() {
		list.clear();
		
		Double rate = percent/12/100;
		Double total = 0.0;
		Double month = sum/period;
		Double dolg,percent,paid;

		Double rest =0.0, rest2;
		Calendar gcal = Calendar.getInstance(Constants.UTC);
		gcal.setTime(mydate);
		// Assumes the intent carries a "cid" extra identifying the loan. It is spliced into the
		// payedFor query.
		String cid = baseActivity.getIntent().getExtras().getString("cid");	
		ContentProviderClient client = baseActivity.getContentResolver()
			.acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
		// The cast only works when the provider runs in this same process. The client is released
		// after the loop.
		HomeBuhProvider provider = (HomeBuhProvider) client.getLocalContentProvider(); 
		
		if (m_sameparts) {
			if (rate != 0) month = (sum*rate)/(1 - Math.pow(rate+1, -period));
			rest2 = (month*period) - sum;				
		} else {
			rest2 = sum*rate*12*(1+period)/24;
		}
		rest = sum + rest2;
		dolg = sum;
		m_ftotal = 0;
		m_fpercent = 0;
		for (Long l_month = (long)1; l_month <= period; l_month++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("_id", l_month);
			String my_month = Constants.months[gcal.get(Calendar.MONTH)] + " " +
					gcal.get(Calendar.YEAR);
			map.put("date", my_month);

			paid = payedFor(gcal.get(Calendar.YEAR), gcal.get(Calendar.MONTH),
							cid, isCreditors,provider);	
			gcal.add(Calendar.MONTH,1);
			percent = dolg * rate;
			Double summon = m_sameparts ? month - percent : Math.min(month, dolg);
			Double summpercmon = m_sameparts ? month : summon + percent;
			map.put("dolg",summon);
			map.put("payed",paid);
			Double repayment = Math.max(0, paid - summpercmon);
			map.put("repayment",  repayment);
			map.put("percent", percent);
			if (paid > 0) { 
				if (paid - summpercmon < 0) total += summpercmon - paid;
			} else {
				total += summpercmon;
			}
			// Footer totals are accumulated across all months. m_ftotal also gains each early
			// repayment below, so it reflects scheduled payments plus overpayments.
			m_fpercent += percent;
			m_ftotal += summpercmon;
			map.put("sum", summpercmon );
			dolg -= summon;
			if (repayment > 0 ) {
				if (m_sameparts) {
					dolg -= repayment;					
					month = rate != 0 ? (dolg*rate)/(1 - Math.pow(rate+1, -(period-l_month))) : dolg/(period-l_month);
				} else {
					dolg -= repayment;
				}
				m_ftotal += repayment;
			}
			rest -= summpercmon;
			rest -= repayment;
			if (Math.round(rest*100) == 0) rest = 0.0;
			map.put("rest", dolg < 0 ? 0.0 : dolg);
			list.add(map);
		}
		client.release();
		if (total < 0) total = 0.0;
		TextView t = (TextView) header.findViewById(R.id.rest);
		t.setText(Constants.MYMONEY(total));		
		// The adapter holds the same list object, so a refresh is enough to show the rebuilt rows.
		m_adapter.notifyDataSetChanged();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle extras = baseActivity.getIntent().getExtras();
		m_sameparts = extras.getBoolean("sameparts");
		m_periodisyear = extras.getBoolean("periodisyear");
		period = extras.getDouble("period");
		percent = extras.getDouble("percent");
		sum = extras.getDouble("sum");
		Calendar cal = Calendar.getInstance(Constants.UTC);
		cal.clear();
		// The schedule starts on the first day of the given year and month (the month is
		// zero-based).
		cal.set(extras.getInt("year"), extras.getInt("month"), 1);
		mydate = cal.getTime();
		isCreditors = extras.getBoolean("isCreditors");
		
		if (extras.getBoolean("isCreditors"))
			setTitle(R.string.title_creditorsback_list);
		else
			setTitle(R.string.title_debtorsback_list);

		list = new ArrayList<HashMap<String, Object>>();
		m_adapter = new SimpleAdapter(baseActivity, 
				list, R.layout.paytable_list_item, 
				new String[] { "_id", "rest", "sum", "percent",  "payed" },
				new int[] { R.id.mydate, R.id.rest, R.id.money, R.id.percent, R.id.payed}
		){
			// SimpleAdapter's setViewText receives no row position, so getView records it here for
			// setViewText to look up the row's map.
			int cur_pos;
			public View getView (int position, View convertView, ViewGroup parent) {
				cur_pos = position;
				return super.getView(position, convertView, parent);
			}
			@Override
			public void setViewText (TextView v, String text) {
				  HashMap<String, Object> map = list.get(cur_pos);
				  if (v.getId() == R.id.mydate) {
					  // The "_id" binding supplies the month number, and the label becomes "N.
					  // Month Year".
					  text+=". "+(String)map.get("date"); 
				  } else if (v.getId() == R.id.money) {
					  text = Constants.MYMONEY((Double)map.get("sum")); 
				  } else if (v.getId() == R.id.percent) {
					  text = "( " + Constants.MYMONEY((Double)map.get("dolg")) +" + "+ 
						Constants.MYMONEY((Double)map.get("percent"))+" )";
				  } else if (v.getId() == R.id.rest) {
					  text = getText(R.string.paytable_list_rest)+": "+
					  		Constants.MYMONEY((Double)map.get("rest")); 
				  } else if (v.getId() == R.id.payed) {
					  text = ""; 
					  Double repayment = (Double) map.get("repayment");
					  Double payed =  (Double)map.get("payed"); 
					  
					  text += getText(R.string.paytable_list_payed)+" " + 
						 Constants.MYMONEY(payed);
					  if (repayment > 0) {
						  text += " (" + Constants.MYMONEY(payed - repayment)+"+"+
								Constants.MYMONEY(repayment)+")";
					  }
					  // The paid line is hidden for months with no recorded payment.
					  v.setVisibility( payed > 0 ? View.VISIBLE : View.GONE);
				  } 
				  super.setViewText(v, text);
			}
		};

		footer = View.inflate(baseActivity, R.layout.paytable_footer,
				null);
		initFooter(footer);
		// The footer goes into a separate footer layout when showListFooter is set, otherwise it
		// goes under the list.
		if(showListFooter) linkFooterView(footer);
		else baseListView.addFooterView(footer);
		
		header = View.inflate(baseActivity,
				R.layout.paytable_header, null);

		baseListView.addHeaderView(header);
		TextView t;
		t = (TextView) header.findViewById(R.id.period);
		// The period label uses the value as entered, before a period in years is turned into
		// months for the schedule loop.
		t.setText(CreditorsEditor.periodString(baseActivity, (int)period,m_periodisyear));
		if (m_periodisyear) period = period*12;

		t = (TextView) header.findViewById(R.id.percent);
		t.setText(Constants.MYMONEY(percent)+ " " + getText(R.string.creditors_edit_percent_year));
		
		t = (TextView) header.findViewById(R.id.sum);
		t.setText(Constants.MYMONEY(sum));
		
		// Fills the table before the adapter is attached. The header was added above before
		// setListAdapter.
		reloadData();

		setListAdapter(m_adapter);
		return baseView;
	}
	@Override
	public void linkFooterView(View view) {
		if (footerLayout != null){
			// The footer container is shown only when showListFooter is set.
			footerLayout.setVisibility(showListFooter ? View.VISIBLE : View.GONE);
			footerLayout.addView(view);
		}
	}
	
	public void updateHeader() {
	}
	
	@Override
	public void reloadData() {
        buildTable();
        updateFooter();
        updateHeader();
	}
}
