package jp.pelrelin.pro.ui.tags

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.ui.components.BackTopAppBar

/** 選べるタグの色（ARGB） */
private val TAG_COLORS = listOf(
    "赤" to 0xFFE53935,
    "青" to 0xFF1E88E5,
    "緑" to 0xFF43A047,
    "橙" to 0xFFFB8C00,
    "紫" to 0xFF8E24AA,
    "灰" to 0xFF757575,
)

/**
 * タグ管理画面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagManagementScreen(
    onBack: () -> Unit,
    viewModel: TagManagementViewModel = appViewModel(),
) {
    val tags by viewModel.tags.collectAsState()
    var name by remember { mutableStateOf("") }
    var color by remember { mutableLongStateOf(TAG_COLORS.first().second) }

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = "タグ管理",
                onBack = onBack,
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("タグ名") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TAG_COLORS.forEach { (label, argb) ->
                    FilterChip(
                        selected = color == argb,
                        onClick = { color = argb },
                        label = { Text(label) },
                        leadingIcon = {
                            Box(Modifier.size(12.dp).background(Color(argb), CircleShape))
                        },
                    )
                }
            }
            Button(
                onClick = {
                    viewModel.createTag(name, color)
                    name = ""
                },
            ) { Text("タグ作成") }

            if (tags.isEmpty()) {
                Text("タグがありません", modifier = Modifier.padding(top = 16.dp))
            }
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(tags, key = { it.id }) { tag ->
                    ListItem(
                        headlineContent = { Text(tag.name) },
                        leadingContent = {
                            Box(Modifier.size(16.dp).background(Color(tag.color), CircleShape))
                        },
                        trailingContent = {
                            IconButton(onClick = { viewModel.deleteTag(tag.id) }) {
                                Icon(Icons.Default.Delete, contentDescription = "${tag.name}を削除")
                            }
                        },
                    )
                }
            }
        }
    }
}
