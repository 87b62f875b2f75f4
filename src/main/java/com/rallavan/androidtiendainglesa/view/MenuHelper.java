package com.rallavan.androidtiendainglesa.view;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.utils.UserAccountHelper;
import com.rallavan.util.Constants;

public class MenuHelper {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private MenuHelper() {
	}

	/***
	 * 
	 * Agregar el boton "mis libros"
	 * 
	 * @param ctx
	 * @param menu
	 */

	public static void inflateMyBooks(final Context ctx, Menu menu) {
		MenuItem mybooks = menu.add(R.string.my_books)
				.setIcon(R.drawable.mat_mybooks);

		MenuItemCompat.setShowAsAction(mybooks,
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		mybooks.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent();
				i.setClass(ctx, MyBooksListFragment.MyBooksListActivity.class);
				ctx.startActivity(i);
				return true;
			}
		});
	}

	public static void onUserAccountActivityResult(Activity activity,
			int requestCode, int resultCode, Intent data) {
		// Request code ACTIVITY_SHOW_USER_ACCOUNT must match the one passed to startActivityForResult
		// below; changing one without the other stops the menu from refreshing after the account
		// screen closes.
		switch (requestCode) {
		// Codigo de request usado al abrir la cuenta de usuario
		case Constants.ACTIVITY_SHOW_USER_ACCOUNT:
			ActivityCompat.invalidateOptionsMenu(activity);
			break;
		}
	}

	/***
	 * 
	 * Agregar el boton "Mi cuenta"
	 * 
	 * @param ctx
	 * @param menu
	 */
	public static void inflateUserAccount(final Activity activity,
			final Context ctx, Menu menu) {
		// Defaults to showing the item as an action with the avatar icon.
		inflateUserAccount(activity, ctx, menu, true);
	}

	public static void inflateUserAccount(final Activity activity,
			final Context ctx, Menu menu, boolean display_as_action) {
		inflateUserAccount(activity, null, ctx, menu, display_as_action);
	}

	/**
	 * A fragment starts the account screen itself, so that the result comes back to its own
	 * onActivityResult (a FragmentActivity hands a fragment only the results it started).
	 */
	public static void inflateUserAccount(final Fragment fragment, Menu menu) {
		inflateUserAccount(fragment.getActivity(), fragment, fragment.getActivity(), menu, true);
	}

	private static void inflateUserAccount(final Activity activity, final Fragment fragment,
			final Context ctx, Menu menu, boolean display_as_action) {
		MenuItem user_account = menu.add(R.string.user_account);

		if (display_as_action) {
			// The generic icon is set first and kept when no avatar can be loaded; the avatar is
			// only loaded when the item is shown as an action.
			user_account.setIcon(R.drawable.loginuser);
			// Obtengo el avatar del sistema
			Bitmap b = UserAccountHelper.loadAvatar(ctx);

			if (b != null) {
				// Sizes depend on screen density: at density 2.0 the thumbnail is 44x44 px and the
				// border 2 px, giving a 48x48 px icon.
				int dp_size = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 22, ctx.getResources()
								.getDisplayMetrics());

				// OPTIONS_RECYCLE_INPUT recycles the loaded avatar, so only the returned thumbnail
				// may be used after this.
				b = ThumbnailUtils.extractThumbnail(b, dp_size, dp_size,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

				int dp_border_size = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 1, ctx.getResources()
								.getDisplayMetrics());

				Bitmap b2 = Bitmap.createBitmap(b.getWidth() + dp_border_size
						* 2, b.getHeight() + dp_border_size * 2, b.getConfig());

				Canvas c = new Canvas(b2);
				// The whole bitmap is filled white and the avatar drawn inset by the border size,
				// so the white shows only as a frame around it.
				c.drawColor(Color.WHITE);
				c.drawBitmap(b, dp_border_size, dp_border_size, null);

				Drawable d = new BitmapDrawable(ctx.getResources(), b2);
				user_account.setIcon(d);
			}
		}

		// With display_as_action false the item has no icon and appears only in the overflow menu.
		MenuItemCompat
				.setShowAsAction(
						user_account,
						display_as_action ? MenuItem.SHOW_AS_ACTION_IF_ROOM
								: MenuItem.SHOW_AS_ACTION_NEVER);

		user_account.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent();
				i.setClass(ctx, UserAccountViewActivity.class);
				// ACTIVITY_SHOW_USER_ACCOUNT is the request code onUserAccountActivityResult checks
				// before invalidating the options menu, so the account icon is rebuilt with the
				// current avatar.
				if (fragment != null) {
					fragment.startActivityForResult(i, Constants.ACTIVITY_SHOW_USER_ACCOUNT);
				}
				else {
					activity.startActivityForResult(i, Constants.ACTIVITY_SHOW_USER_ACCOUNT);
				}
				return true;
			}
		});
	}

	/***
	 * 
	 * Agregar el boton "Configuraciones"
	 * 
	 * @param ctx
	 * @param menu
	 */
	public static void inflatePreferences(final Context ctx, Menu menu) {
		MenuItem preferences = menu.add(R.string.preferences).setIcon(
				R.drawable.action_settings);

		MenuItemCompat.setShowAsAction(preferences,
				MenuItem.SHOW_AS_ACTION_NEVER);

		preferences.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent();
				i.setClass(ctx.getApplicationContext(),
						ConfigurationActivity.class);
				ctx.startActivity(i);
				return true;
			}
		});
	}

	/***
	 * 
	 * Agregar el buscador al AppCompatActivity
	 * 
	 * @param activity
	 * @param menu
	 */
	public static SearchView inflate(final AppCompatActivity activity, final Menu menu, String initialValue, boolean activityWithResult, final boolean colapseAfterSearch) {

		//Infla el archivo que contiene la config
		activity.getMenuInflater().inflate(R.menu.search, menu);

		//Lo vincula con un MenuItem
		final MenuItem menuItem = menu.findItem(R.id.search_menu_item);

		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

		//Obtiene el manejador para el cuadro de busqueda
		SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

		//Y aca lo obtiene
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);

		//Le asocia el manejador de search
		SearchableInfo info = searchManager.getSearchableInfo(activity.getComponentName());

		//Y le agrega informacion del search
		if (info != null) {
			searchView.setSearchableInfo(info);
		}

		//Aca lo determina por default cerrado (iconificado)
		searchView.setIconifiedByDefault(true);

		//Cuando buscas algo
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Returning false leaves the default submit handling to SearchView.
			@Override
			public boolean onQueryTextSubmit(String query) {

				if (colapseAfterSearch) {
					//Pone el campo de busqueda vacio
					searchView.setQuery(null, false);
					//Y colapsa esa vista
					MenuItemCompat.collapseActionView(menuItem);
				}

				// Clears focus on every submit, so the keyboard is dismissed even when the view
				// stays expanded.
				searchView.clearFocus();

				//Colapsa el menu
				if (colapseAfterSearch) {
					searchView.setIconified(true);
				}

				//Indica que no realizo ninguna accion adicional
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				//retorna verdadero, el cambio de texto se da por manejado
				return true;
			}
		});

		//Seleccionar una sugerencia
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				//No lo maneja, se deja el comportamiento por defecto
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				if (colapseAfterSearch) {
					//Pone el campo de busqueda vacio
					searchView.setQuery(null, false);
					//Y colapsa esa vista
					MenuItemCompat.collapseActionView(menuItem);
				}

				searchView.clearFocus();

				//Colapsa el menu
				if (colapseAfterSearch) {
					searchView.setIconified(true);
				}

				//Indica que no realizo ninguna accion

				return false;
			}
		});
		return searchView;
	}
}
