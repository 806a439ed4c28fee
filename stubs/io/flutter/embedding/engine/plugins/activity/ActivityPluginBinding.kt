// Stand-in for the Flutter engine's binding of a plugin to the activity that the engine runs in.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
