/*
 * Activity that only shows the compare-price layout, adding nothing to BaseActivity's onCreate.
 */
package jy.DangMaLa.product;

import android.os.Bundle;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;

public class PriceCompareActivity extends BaseActivity
{

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_compare_price );
    }
}
